/*
 * Drives one card top-up against the reader and the CardExchange transport. recharge first reads
 * the card into the field tradeInfo, then copies order data from the caller's TradeInfo and runs
 * checks. It then loads value through prepareTrade, computeTac and updateBalance, re-reads balance
 * and records, and reports the trade. Steps share state through the inherited fields tradeInfo,
 * localMode and polling, and they depend on earlier steps having filled in values: the starting
 * balance, the TAC and the MAC2.
 */
package com.sydatro.plug.card;

import android.annotation.SuppressLint;
import android.nfc.Tag;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.HexUtils;
import com.sydatro.plug.utils.LogUploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读写卡器，关注读取到的卡和当前的状态
 */
@SuppressLint("NewApi")
public class CardRechargeProcessor extends CardTradeReader {

	public CardRechargeProcessor(Tag tag, CardExchange transport, CardChannel channel, BluetoothFacade engine) {
		super(tag, transport, channel, engine);
	}

	/**
	 * 充值
	 * 
	 * @throws TKBException
	 */
	public void recharge(TradeInfo tradeInfo, boolean localMode) throws TKBException {
		try {
			this.localMode = localMode;
			// From here on, the parameter tradeInfo is the caller's order and this.tradeInfo is
			// what doTrade read from the card; the two are easy to mix up.
			this.tradeInfo = doTrade(1, localMode);
			// A null or empty caller uid becomes "00000000".
			if (tradeInfo.uid != null && tradeInfo.uid.length() > 0)
				this.tradeInfo.uid = tradeInfo.uid;
			else
				this.tradeInfo.uid = "00000000";
			this.tradeInfo.online_password = tradeInfo.online_password;
			// Must run before any card write, so a top-up never goes to a different card; it
			// throws if the card read yields no card number.
			checkSameCard(this.tradeInfo, tradeInfo);
			checkOnlinePassword(this.tradeInfo);
			// For code "2153" these run now, before the amount, type and order fields below are
			// copied from the caller.
			if ("2153".equals(this.tradeInfo.card15File.CSDM)) {
				executeOnlineTrade(this.tradeInfo);
				executeSecondaryTrade(this.tradeInfo);
			}
			this.tradeInfo.tradeAmount = tradeInfo.tradeAmount;
			this.tradeInfo.tradeType = tradeInfo.tradeType;
			this.tradeInfo.tradeStatus = tradeInfo.tradeStatus;
			this.tradeInfo.bank_NO = tradeInfo.bank_NO;
			this.tradeInfo.order_ID = tradeInfo.order_ID;
			// The date and time read from the card are kept unless the caller supplies its own.
			if (tradeInfo.date != null) {
				this.tradeInfo.date = tradeInfo.date;
			}
			if (tradeInfo.time != null) {
				this.tradeInfo.time = tradeInfo.time;
			}
			checkBlocked(this.tradeInfo);
			if (("".indexOf(this.tradeInfo.card15File.CSDM) < 0 || this.tradeInfo.isCityUnion)
					&& (!this.tradeInfo.isCityUnion || "2153".indexOf(this.tradeInfo.card15File.CSDM) <= -1)) {
				writeTradeData(this.tradeInfo, 1);
			}
			// Takes the caller's object, not the card read; the result chooses between the
			// exchangeApdus path and the local load path.
			boolean isQpbocCard = verifyTradeResult(tradeInfo);
			readLastTrade(this.tradeInfo);
			this.tradeInfo.tradeDevType = describeDevice();
			this.tradeInfo.apdus = buildJsonResult(1);
			// Order matters here: prepareTrade sets tradeBeforeBalance and computeTac sets TAC,
			// and updateBalance needs both.
			if (!isQpbocCard) {
				prepareTrade(this.tradeInfo);
				computeTac(this.tradeInfo);
				updateBalance(this.tradeInfo);
			}
			// Card failures while re-reading after the load are only printed, so the trade is
			// still reported by submitTrade.
			try {
				this.tradeInfo.tradeAfterBalance = readBalance(1, this.tradeInfo);
				if ("2153".equals(this.tradeInfo.card15File.CSDM)) {
					this.tradeInfo.card18Files = readRecordsMerged(1, this.tradeInfo);
				} else if ("".indexOf(this.tradeInfo.card15File.CSDM) > -1) {
					this.tradeInfo.card18Files = readRecordsMergedAlt(1, this.tradeInfo);
				} else {
					this.tradeInfo.card18Files = readRecordsWithFallback(1, this.tradeInfo);
				}
				if (isQpbocCard && this.tradeInfo.card15File != null && this.tradeInfo.card15File.CSDM != null
						&& "".indexOf(this.tradeInfo.card15File.CSDM) > -1) {
					exchangeApdus(this.tradeInfo);
				}
			} catch (CardException e) {
				e.printStackTrace();
			}
			submitTrade(this.tradeInfo);
			if (!isQpbocCard && "1100".equals(this.tradeInfo.card15File.CSDM)) {
				executeSecondaryTrade(this.tradeInfo);
			}
		} catch (CardException e) {
			e.printStackTrace();
			throw new CardException(e.getErrorCode(), e.getMessage());
		} catch (TKBException e) {
			e.printStackTrace();
			throw new TKBException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new TKBException(e.getMessage());
		}
	}

	/**
	 * Fails when the card read has no number, or when the numbers differ, including when the
	 * caller's number is null.
	 */
	private void checkSameCard(TradeInfo src, TradeInfo dst) throws TKBException {
		if (src.cardNo == null || !src.cardNo.equals(dst.cardNo)) {
			throw new TKBException("充值前后卡不一致，请重新贴卡充值。");
		}
	}

	/**
	 * Can only return false, because a blocked card throws a CardException with code "-1".
	 */
	private boolean checkBlocked(TradeInfo tradeInfo) throws CardException {
		boolean isBlocked = transport.isBlocked(this, tradeInfo);
		if (isBlocked) {
			throw new CardException("-1", "");
		}
		return isBlocked;
	}

	private void readLastTrade(TradeInfo tradeInfo) {
		try {
			byte[] commandBuffer = null;
			commandBuffer = HexUtils.hexStringToBytes("");
			byte[] response = transmit(commandBuffer, 1);
			// Drops the two trailing status bytes; any failure, including a reply shorter than two
			// bytes, is swallowed and leaves lastTradeInfo unchanged.
			this.tradeInfo.lastTradeInfo = HexUtils.bytesToHexRange(response, 0, response.length - 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void prepareTrade(TradeInfo tradeInfo) throws CardException {
		// derivedKeys must hold at least two entries: the key version at index 0 and the terminal
		// number at index 1.
		String[] derivedKeys = transport.buildKeyData(this, tradeInfo);

		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		try {
			// 子命令
			if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
					&& "2150".equals(tradeInfo.card15File.CSDM)) {
				bs.write(CardCommands.initializeUpdateType1);
			} else {
				bs.write(CardCommands.initializeUpdateType2);
			}
			// 密钥版本号
			bs.write(HexUtils.hexStringToBytes(derivedKeys[0]));
			// 交易金额
			bs.write(HexUtils.intToBytes(tradeInfo.tradeAmount, 4));
			// 终端号
			bs.write(HexUtils.hexStringToBytes(derivedKeys[1]));
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] response = transmit(bs.toByteArray(), 1);

		// 截取数据
		// -- 0-4 交易前余额
		int balance = HexUtils.bytesToInt(response, 0, 4);
		// Out-of-range values have the sign bit flipped, since subtracting Integer.MIN_VALUE wraps
		// in int arithmetic; for example, a raw value of -2147483548 becomes 100.
		if (balance > 100000 || balance < -100000) {
			balance -= Integer.MIN_VALUE;
		}
		this.tradeInfo.tradeBeforeBalance = balance;
		// -- 4-2 卡片trade次数
		this.tradeInfo.tradeCount = HexUtils.bytesToHexRange(response, 4, 2);
		// -- 6-1 密钥版本号
		this.tradeInfo.keyVersion = HexUtils.bytesToHexRange(response, 6, 1);
		// -- 7-1 加密算法标识
		this.tradeInfo.alglndMark = HexUtils.bytesToHexRange(response, 7, 1);
		// -- 8-4 伪随机数
		this.tradeInfo.PRN = HexUtils.bytesToHexRange(response, 8, 4);
		// -- 12-4 MAC1
		this.tradeInfo.MAC1 = HexUtils.bytesToHexRange(response, 12, 4);
	}

	/**
	 * Loops until a server reply lacks the checked key. Each round sends every listed command to
	 * the card and stores the commands with their results as JSON in this.tradeInfo.apdus, along
	 * with any sequenceId. An empty reply or unparseable JSON throws NetworkException.
	 */
	public void exchangeApdus(TradeInfo tradeInfo) throws NetworkException {
		// Cleared first, so a round with no commands leaves null instead of the JSON that
		// buildJsonResult produced.
		this.tradeInfo.apdus = null;
		while (true) {
			String apdus = transport.requestApdus(this, tradeInfo);
			if (apdus == null || apdus.trim().length() <= 0) {
				throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
			}
			try {
				JsonArray list = new JsonArray();
				JSONObject jObj = new JSONObject(apdus);
				if (jObj != null && jObj.has("")) {
					if (jObj != null && jObj.has("")) {
						JSONArray array = jObj.getJSONArray("");
						if (array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								String dataStr = array.getString(i);
								JsonObject obj = new JsonObject();
								if (dataStr != null) {
									obj.addProperty("", dataStr);
									try {
										byte[] reply = transmit(HexUtils.hexStringToBytes(dataStr), 1);
										String recvContent = HexUtils.bytesToHex(reply);
										obj.addProperty("recv", recvContent);
									} catch (CardException e) {
										// A failing command records its error code as recv, and
										// the remaining commands still run.
										obj.addProperty("recv", e.getErrorCode());
										e.printStackTrace();
									}
								}
								list.add(obj);
							}
							this.tradeInfo.apdus = list.toString();
						}
					}
					if (jObj != null && jObj.has("sequenceId")) {
						this.tradeInfo.sequenceId = jObj.getString("sequenceId");
					}
				} else {
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
			}
		}
	}

	private void computeTac(TradeInfo tradeInfo) throws TKBException {
		try {
			// The polling flag is set while the PollingThread runs and getTradeResult blocks; it
			// is cleared on both success and failure.
			PollingThread pollingThread = new PollingThread(tradeInfo);
			polling = true;
			pollingThread.start();
			TradeInfo response = transport.getTradeResult(this, tradeInfo);
			polling = false;
			this.tradeInfo.date = response.date;
			this.tradeInfo.time = response.time;
			this.tradeInfo.MAC2 = response.MAC2;
		} catch (Exception e) {
			polling = false;
			e.printStackTrace();
			throw new TKBException(e.getMessage());
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			// 子命令
			bs.write(CardCommands.creditForLoad);
			// 交易日期时间
			bs.write(HexUtils.hexStringToBytes(this.tradeInfo.date + this.tradeInfo.time));
			// MAC2
			bs.write(HexUtils.hexStringToBytes(this.tradeInfo.MAC2));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On success TAC is the first four reply bytes and tacFlag is "9000_" plus the reply in
		// hex. A card error is logged and not rethrown, leaving TAC empty and tacFlag holding the
		// error code.
		String commandStr = null;
		try {
			commandStr = HexUtils.bytesToHex(bs.toByteArray());
			byte[] response = transmit(bs.toByteArray(), 1);
			this.tradeInfo.TAC = HexUtils.bytesToHexRange(response, 0, 4);
			this.tradeInfo.tacFlag = "9000_" + HexUtils.bytesToHex(response);
		} catch (CardException e) {
			this.tradeInfo.TAC = "";
			this.tradeInfo.tacFlag = e.getErrorCode();
			// Error "6901" also resets TkbApplication.sessionState to 0.
			if (e.getErrorCode().equals("6901")) {
				TkbApplication.sessionState = 0;
			}
			String error = "cardNo:" + tradeInfo.cardNo + "\n" + "orderNo:" + tradeInfo.seqNO + "" + commandStr + "\n"
					+ "errorCode:" + e.getErrorCode() + "\n" + "errorMsg:" + e.getMessage();
			// 保存错误日志
			LogUploader.upload(tradeInfo.card15File.CSDM, tradeInfo.seqNO, error);
		} catch (Exception e) {
			throw new CardException("-1", e.getMessage());
		}

		// Reached after success or a card error, but not after other failures, which throw above.
		transport.finishTrade(this, this.tradeInfo);
	}

	private void updateBalance(TradeInfo tradeInfo) throws CardException {

		String pinBlock = transport.getPinBlock(this, tradeInfo);
		// With no PIN block from the transport, the balance update is skipped entirely.
		if (TextUtils.isEmpty(pinBlock)) {
			return;
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		ByteBuffer commandBuffer = ByteBuffer.allocate(11);
		((Buffer) commandBuffer.put(new byte[] {}).put(HexUtils.hexStringToBytes(pinBlock))).flip();
		transmit(commandBuffer.array(), 1);
		byte[] response = transmit(new byte[] {}, 1);

		try {
			// 子命令
			bs.write(new byte[] {});
			// 上一条指令的返回数据
			bs.write(Arrays.copyOfRange(response, 0, response.length - 2));
			// 充值后余额
			bs.write(HexUtils.intToBytes(tradeInfo.tradeAmount + tradeInfo.tradeBeforeBalance, 4));
			// TAC
			bs.write(HexUtils.hexStringToBytes(tradeInfo.TAC));
		} catch (IOException e) {
			e.printStackTrace();
		}
		transmit(bs.toByteArray(), 1);
	}

	private void submitTrade(TradeInfo tradeInfo) throws NetworkException {
		transport.reportTrade(this, tradeInfo);
	}

	private void checkOnlinePassword(TradeInfo tradeInfo) throws CardException {
		// For code "6710" an online password is required; a null or empty one throws error
		// "10001", with its message taken from CardChannel.phoneErrorMessages.
		if ("6710".equals(tradeInfo.card15File.CSDM) && (tradeInfo.online_password == null || 0 == tradeInfo.online_password.length())) {
			throw new CardException("10001", CardChannel.phoneErrorMessages.get("10001"));
		}
	}
}
