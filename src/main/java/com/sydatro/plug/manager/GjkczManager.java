/*
 * Drives a transit card recharge against a backend through numbered RequestBuilder calls, reading
 * the card either through a connected Bluetooth reader or through an NFC tag channel. readCardInfo
 * and readCardUid pick the path, set the shared enabled flag (true for NFC, false for Bluetooth)
 * and hand off to a CardRechargeProcessor, passing this manager as its CardExchange. readCardUid
 * stores the order number in orderSeqNo, and later requests send it in place of tradeInfo.seqNO,
 * so it should run before getTradeResult, requestCardInfo and requestOnline. Checked exceptions
 * leave the read methods unchanged through rethrow.
 */
package com.sydatro.plug.manager;

import android.app.Activity;
import android.nfc.Tag;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.card.CardBase;
import com.sydatro.plug.card.CardChannel;
import com.sydatro.plug.card.CardConfig;
import com.sydatro.plug.card.CardRechargeProcessor;
import com.sydatro.plug.card.reader.CardReader;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.model.GJCZOrderInfo;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.nio.RequestBuilder;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.DateUtils;
import com.sydatro.plug.utils.HexUtils;
import com.sydatro.plug.utils.NetworkUtils;
import com.sydatro.plug.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GjkczManager extends BaseTradeManager {
	private Activity activity;
	private CardReader cardOperator;
	/**
	 * Set by readCardUid from tradeInfo.seqNO; when non-null it replaces tradeInfo.seqNO in the
	 * ORDER_ID and SEQ_NO fields and is copied back into tradeInfo.seqNO after getTradeResult.
	 */
	private String orderSeqNo;
	private BluetoothFacade readerHelper;

	public GjkczManager(Activity activity, BluetoothFacade readerHelper) {
		this.activity = activity;
		this.readerHelper = readerHelper;
		// The reader operator is built once from the Bluetooth helper, which may be null; the read
		// methods use it only when readerHelper is connected.
		this.cardOperator = CardReader.getInstance(readerHelper);
	}

	public GJCZOrderInfo createOrder(OrderManager.BusiCode busiCode, int amount, String city,
			String cardNo, String cardVerPre, TradeInfo tradeInfo) throws TKBException {
		// Request 1500 registers the order; the one amount fills every money field and the trade
		// sequence number. tradeInfo.card15File must be non-null because its toString is sent.
		RequestBuilder request = new RequestBuilder(activity, 1500);
		request.putData("TRANS_FLAG", 1);// 始终传1
		request.putData("SERVICE_CODE", "0");// 固定传0
		request.putData("BUSI_CODE", busiCode.getCode());
		request.putData("ORDER_TIME", DateUtils.formatNow(DateUtils.dayPattern));
		request.putData("PAY_MONEY", amount);
		request.putData("SALE_MONEY", amount);
		request.putData("REAL_AMOUNT", amount);
		request.putData("CARD_NO", cardNo);
		request.putData("CITY_CODE", city);
		request.putData("BALANCE_PRE", cardVerPre);
		request.putData("TRADE_SEQ_NO", amount);// 目前传跟充值金额一致
		request.putData("IMEI", CommonUtils.getImei(activity));
		// The same user id is sent under both USER_NAME and USERNAME.
		String userName = new UserPreference(activity).getUid();
		request.putData("USER_NAME", userName);
		request.putData("USERNAME", userName);
		request.putData("MAC_ADDR", NetworkUtils.getMacAddress(activity));
		request.putData("MER_CODE", "100030");
		
		request.putData("AMOUNT", amount);
		request.putData("COUNT", 1);
		request.putData("NAME", activity.getString(R.string.item_gjkcz));
		request.putData("CARD_05_FILE", tradeInfo.card05File);
		request.putData("CARD_15_FILE", tradeInfo.card15File.toString());
		request.putData("CARD_19_FILE", tradeInfo.card19File);
		request.putData("CARD_PRINT_NO", tradeInfo.cardPrintNo);
		request.putData("posid",this.getPosId(tradeInfo));
		request.putData("TRADE_DEV_TYPE",tradeInfo.tradeDevType);
		request.putData("CARD_RECORDS", this.buildCardRecords(tradeInfo));
		
		try {
			// A reply without a DATA object raises JSONException, which is wrapped in
			// TKBException.
			JSONObject orderInfo = request.send().getJSONObject("DATA");
			return new GJCZOrderInfo(orderInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TKBException(e);
		}
	}

	@Override
	public TradeInfo prepareTradeInfo(CardBase cardBase, TradeInfo tradeInfo) {
		return null;
	}

	public TradeInfo readCardInfo(Tag tag, int mode) throws CardException {
		try {
			CardChannel cardChannel = null;
			try {
				// With no connected Bluetooth reader the NFC tag is opened in the given mode and
				// enabled is set true so the processor works through the channel.
				if(readerHelper == null || !readerHelper.isConnected()){
					cardChannel = CardChannel.getInstance(tag, activity);
					cardChannel.connect(mode);
					enabled = true;
				}else {
					// Bluetooth path: the first two characters of the card-number reply are read
					// as a status flag.
					String status = cardOperator.readCardNo(2).substring(0,2);
					try {
						if(!"02".equals(status) || !"01".equals(status)){
							cardOperator.readCardData(mode);
						}
					} catch (CardException e) {
						if(cardOperator.resetCard(mode)){
							throw new CardException("10000", CardChannel.bluetoothErrorMessages.get("10000"));
						}else{
							throw new CardException("6E81", CardChannel.bluetoothErrorMessages.get("6E81"));
						}
					}
					// The channel stays null on this path, so the processor gets only readerHelper
					// and the finally block has nothing to close.
					enabled = false;
					cardChannel = null;
				}
				CardRechargeProcessor processor = new CardRechargeProcessor(tag,
						this, cardChannel, readerHelper);
				return processor.doTrade(mode, enabled);
			} catch (Exception e) {
				if(e instanceof CardException){
					CardException ce = (CardException)e;
					// A 6E81 error in either letter case marks the Bluetooth helper not ready
					// before the exception is rethrown.
					if(this.readerHelper!=null && ce.getErrorCode()!=null && (ce.getErrorCode().equals("6E81")
							|| ce.getErrorCode().equals("6e81"))){
						readerHelper.ready = false;
					}
					e.printStackTrace();
					throw ce;
				}else{
					// Any other failure is shown as a toast and wrapped as CardException with code
					// -1.
					ToastUtils.show(activity,e.getMessage());
					throw new CardException("-1", e.getMessage());
				}
			} finally {
				if (cardChannel != null) {
					cardChannel.close();
				}
			}
		} catch (Throwable t) {
			// Exceptions from the inner block pass through here unchanged; rethrow only lets the
			// compiler accept rethrowing a caught Throwable.
			throw rethrow(t);
		}
	}
	/**
	 * Both checks delegate to the reader operator with argument 2 and return its boolean;
	 * CardException propagates to the caller.
	 */
	public boolean isCardReady() throws CardException {
		return cardOperator.resetCard(2);
	}
	public boolean isCardSessionValid() throws CardException {
		return cardOperator.selectCard(2);
	}
	public void  readCardUid(Tag mtag,TradeInfo tradeInfo ){
		try {
			CardChannel cardChannel = null;
			// Saved before any card access, so later requests carry this order number even if the
			// read fails.
			orderSeqNo = tradeInfo.seqNO;
			try {
				if( readerHelper!=null && readerHelper.isConnected() ){//用蓝牙读卡器获取卡信息
					String apdu = this.cardOperator.readCardNo(1);
					String flag = apdu.substring(0,2);
					if (!"02".equals(flag) ||  !"01".equals(flag)) {
						try {
							apdu = cardOperator.readCardData(1);
						} catch (CardException e) {
							// Same reset-based choice of error as readCardInfo, but the reset uses
							// argument 0.
							if(cardOperator.resetCard(0)){
								throw new CardException("10000", CardChannel.bluetoothErrorMessages.get("10000"));
							}else{
								throw new CardException("6E81", CardChannel.bluetoothErrorMessages.get("6E81"));
							}
						}
					}
					
					try {
						// Characters 6 and 7 are read as a decimal byte count and that many bytes
						// of hex follow from index 8; e.g. "04" takes characters 8 to 15. A
						// malformed reply only prints the error and leaves uid unchanged.
						tradeInfo.uid = apdu.substring(8, Integer.parseInt(apdu.substring(6, 8)) * 2 + 8);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// enabled false sends the processor through the Bluetooth reader.
					enabled = false;
					
				} else {
					cardChannel = CardChannel.getInstance(mtag,
							activity);
					cardChannel.connect(1);
					// NFC path: the UID is the tag id in hex.
					tradeInfo.uid = HexUtils.bytesToHex(mtag.getId());
					enabled = true;
				}
				
					// Runs for both paths; cardChannel is null on the Bluetooth path.
					CardRechargeProcessor processor = new CardRechargeProcessor(mtag, this, cardChannel, readerHelper);
					processor.recharge(tradeInfo, enabled);
			
			} catch (TKBException e) {
				// TKBException subtypes keep their code; any other exception becomes CardException
				// -1 with its message, or 6E81 with the mapped text when the message is null.
				throw e;
			}catch(Exception e){
				if(e.getMessage()!=null){
					throw new CardException("-1", e.getMessage());
				}else{
					throw new CardException("6E81", CardChannel.bluetoothErrorMessages.get("6E81"));
				}
			} finally {
				if (cardChannel != null) {
					cardChannel.close();
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@Override
	public TradeInfo getTradeResult(CardBase cardBase, TradeInfo tradeInfo) throws TKBException {
		// Request 1101 sends the card file fields, MAC1, the balance and count read from the card
		// and the order ids, and expects PAY_FLOW_ID, MAC2, TXNDATE and TXNTIME in DATA.
		RequestBuilder request = new RequestBuilder(activity, 1101);
		request.putData("city", tradeInfo.card15File.CSDM);
		request.putData("cardno", tradeInfo.cardNo);
		request.putData("cardver", tradeInfo.card15File.CSDM);
		request.putData("cardmtype", tradeInfo.card15File.KZULX);
		request.putData("cardstype", tradeInfo.card15File.KZILX);
		request.putData("deposit", tradeInfo.card15File.YJ);
		request.putData("cardvaldate", tradeInfo.card15File.YXRQ);
		request.putData("txmamt", tradeInfo.tradeAmount);
		request.putData("cardcnt", tradeInfo.tradeCount);
		request.putData("random", tradeInfo.PRN);
		request.putData("befamt", tradeInfo.tradeBeforeBalance);
		request.putData("mac1", tradeInfo.MAC1);
		request.putData("posid", this.getPosId(tradeInfo));
		request.putData("posseq", "1");
		request.putData("keyver", tradeInfo.keyVersion);
		request.putData("computtag", tradeInfo.alglndMark);
		request.putData("imei", CommonUtils.getImei(activity));
		request.putData("lastsvinfo",tradeInfo.lastTradeInfo);
		request.putData("TRADE_STATUS",tradeInfo.tradeStatus);
		request.putData("CARD_05_FILE", tradeInfo.card05File);
		request.putData("CARD_15_FILE", tradeInfo.card15File.toString());
		request.putData("CARD_19_FILE", tradeInfo.card19File);
		request.putData("CARD_PRINT_NO", tradeInfo.cardPrintNo);
		request.putData("UID", tradeInfo.uid);
		request.putData("BUSI_TYPE", "2");
		request.putData("BUSI_CODE", OrderManager.BusiCode.GJKCZ.code);
		request.putData("CITY_CODE", tradeInfo.card15File.CSDM);
		request.putData("CARD_NO", tradeInfo.cardNo);
		request.putData("BANK_NO", "0");
		request.putData("CONSUMEREADY", tradeInfo.apdus);
		// orderSeqNo from readCardUid takes precedence over tradeInfo.seqNO for ORDER_ID and
		// SEQ_NO.
		if(orderSeqNo!=null){
			request.putData("ORDER_ID", this.orderSeqNo);
		}else{
			request.putData("ORDER_ID", tradeInfo.seqNO);
		}
		// BUSI_TIME is the plain concatenation of the date and time strings.
		request.putData("BUSI_TIME", tradeInfo.date+tradeInfo.time);
		request.putData("PAY_MONEY", tradeInfo.tradeAmount);
		request.putData("BEFORE_BALANCE", tradeInfo.tradeBeforeBalance);
		request.putData("MAC1", tradeInfo.MAC1);
		request.putData("CARD_TYPE", 1);
		request.putData("SERVICE_CODE", "0");
		if(orderSeqNo != null){
			request.putData("SEQ_NO", this.orderSeqNo);
		}else{
			request.putData("SEQ_NO", tradeInfo.seqNO);
		}
		request.putData("TRADE_DEV_TYPE",tradeInfo.tradeDevType);
		request.putData("orderId",tradeInfo.order_ID);
		request.putData("BANK_NO",tradeInfo.bank_NO);
		request.putData("ONLINE_PASSWORD",tradeInfo.online_password);
		request.putData("CARD_RECORDS", this.buildCardRecords(tradeInfo));
		try {
			JSONObject jsonObject = request.send().getJSONObject("DATA");
			// PAY_FLOW_ID is read outside the inner try, so its absence fails the whole call as
			// TKBException.
			tradeInfo.busiFlowId = jsonObject.getString("PAY_FLOW_ID");
			// Failures reading MAC2, TXNDATE or TXNTIME are only printed, so tradeInfo is returned
			// with whatever fields were set before the failure.
			try{
			if(orderSeqNo != null){
				tradeInfo.seqNO = this.orderSeqNo;
			}else{
				tradeInfo.seqNO = tradeInfo.seqNO;
			}
			tradeInfo.MAC2 = jsonObject.getString("MAC2");
			tradeInfo.date = jsonObject.getString("TXNDATE");
			tradeInfo.time = jsonObject.getString("TXNTIME");
			// finishTrade runs only when a non-empty sequence number is present.
			if(tradeInfo.seqNO!=null && tradeInfo.seqNO.length()>0){
				this.finishTrade(cardBase, tradeInfo);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			return tradeInfo;

		} catch (JSONException e) {
			e.printStackTrace();
			throw new TKBException(e);
		}
	}

	@Override
	public void reportTrade(CardBase cardBase, TradeInfo tradeInfo) throws NetworkException {
		// Request 1102 reports the finished write: after-balance, TAC, TAC flag and the
		// PAY_FLOW_ID from getTradeResult. The reply is not read; only NetworkException from send
		// reaches the caller.
		RequestBuilder request = new RequestBuilder(activity, 1102);
		request.putData("CARD_05_FILE", tradeInfo.card05File);
		request.putData("CARD_15_FILE", tradeInfo.card15File.toString());
		request.putData("txndate", tradeInfo.date);
		request.putData("txntime", tradeInfo.time);
		request.putData("city", tradeInfo.card15File.CSDM);
		request.putData("cardno", tradeInfo.cardNo);
		request.putData("cardver", tradeInfo.card15File.CSDM);
		request.putData("cardmtype", tradeInfo.card15File.KZULX);
		request.putData("cardstype", tradeInfo.card15File.KZILX);
		request.putData("deposit", tradeInfo.card15File.YJ);
		request.putData("cardvaldate", tradeInfo.card15File.YXRQ);
		request.putData("txmamt", tradeInfo.tradeAmount);
		request.putData("cardcnt", tradeInfo.tradeCount);
		request.putData("befamt", tradeInfo.tradeBeforeBalance);
		request.putData("lastsvinfo", tradeInfo.lastTradeInfo);
		request.putData("mac1", tradeInfo.MAC1);
		request.putData("posid", this.getPosId(tradeInfo));
		request.putData("posseq", "1");
		request.putData("tac", tradeInfo.TAC);
		request.putData("TRADE_STATUS", tradeInfo.tradeStatus);
		request.putData("UID", tradeInfo.uid);
		request.putData("BUSI_TYPE", "2");
		request.putData("BUSI_CODE", OrderManager.BusiCode.GJKCZ.code);
		request.putData("CARD_NO", tradeInfo.cardNo);
		request.putData("CITY_CODE", tradeInfo.card15File.CSDM);
		request.putData("AFTER_BALANCE", tradeInfo.tradeAfterBalance);
		request.putData("TAC", tradeInfo.TAC);
		request.putData("PAY_FLOW_ID", tradeInfo.busiFlowId);
		request.putData("BUSI_STATUS", 0);
		request.putData("TAC_FLAG",tradeInfo.tacFlag);
		request.putData("TRADE_DEV_TYPE",tradeInfo.tradeDevType);
		request.putData("CARD_19_FILE", tradeInfo.card19File);
		request.putData("CARD_PRINT_NO", tradeInfo.cardPrintNo);
		request.putData("CARD_RECORDS", this.buildCardRecords(tradeInfo));
		request.send();
	}

	@Override
	public void finishTrade(CardBase cardBase, TradeInfo tradeInfo) {
		
	}

	@Override
	public void postProcess(CardBase cardBase, TradeInfo tradeInfo) {
		
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	public List<String> queryAmountOptions(final TradeInfo tradeInfo) {
		// A new single-thread pool is created on each call and shut down once the request is
		// submitted, so its thread ends when the request does.
		final ExecutorService executorService = Executors.newFixedThreadPool(1);
		final List<String> amountOptions = new ArrayList<String>();
		final UserPreference preference = new UserPreference(activity);
		// cacheKey names the array inside the cached JSON, while the preference entry itself is
		// stored under GJKAmounts plus the city code.
		final String cacheKey = CommonUtils.getAmountKeyPrefix() + tradeInfo.card15File.CSDM;
		final RequestBuilder requestBuilder = new RequestBuilder(activity, 4446);
		requestBuilder.putData("CITY_CODE", tradeInfo.card15File.CSDM);
		try {
			Callable<JSONObject> callable = new Callable<JSONObject>() {
				@Override
				public JSONObject call() throws NetworkException,
						JSONException {
					return fetch();
				}

				public JSONObject fetch() throws NetworkException,
						JSONException {
					return requestBuilder.send()
							.getJSONObject("DATA");
				}
			};
			Future<JSONObject> future = executorService.submit(callable);
			executorService.shutdown();
			// Waits at most 5 seconds; a timeout, interruption or request error falls to the catch
			// and returns the list, still empty in those cases.
			JSONObject dataJson = future.get(5, TimeUnit.SECONDS);
			if (dataJson != null && dataJson.has("AMOUNT_INFO")) {
				JSONArray array = dataJson.getJSONArray("AMOUNT_INFO");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// Entries without PAY_MONEY are skipped; values stay strings in server order.
					if (obj.has("PAY_MONEY")) {
						amountOptions.add(obj.getString("PAY_MONEY"));
					}
				}
				JSONObject amountDatas = new JSONObject();
				amountDatas.put(cacheKey, array);
				String key = "GJKAmounts" + tradeInfo.card15File.CSDM;
				preference.saveStringData(key, amountDatas.toString());
			}
			if (dataJson != null && dataJson.has("CARD_NAME")) {
				String text = dataJson.getString("CARD_NAME");
				// CARD_NAME is split at ':' into a code and a name, e.g. "A:B" maps A to B in
				// CardConfig.cardNames and saves B under GJKname plus A. Text without ':' throws
				// into the catch after the amounts are already collected and cached.
				String[] array = text.split(":");
				CardConfig.cardNames.put(array[0], array[1]);
				preference.saveStringData("GJKname" + array[0], array[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return amountOptions;
	}

	@Override
	public String requestCardInfo(CardBase cardBase, TradeInfo tradeInfo)
			throws NetworkException {
		// Request 1112 returns the string in DATA.APDU, or null when DATA or APDU is missing or
		// unreadable; NetworkException from send propagates.
		RequestBuilder request = new RequestBuilder(activity, 1112);
		request.putData("RANDOM", tradeInfo.random);
		request.putData("CARD_NO", tradeInfo.cardNo);
		if(orderSeqNo!=null){
			request.putData("SEQ_NO", this.orderSeqNo);
		}else{
			request.putData("SEQ_NO", tradeInfo.seqNO);
		}
		request.putData("CITY_CODE", tradeInfo.card15File.CSDM);
		request.putData("CARD_15_FILE", tradeInfo.card15File.toString());
		request.putData("CARD_05_FILE", tradeInfo.card05File);
		String apdu = null;
		JSONObject dataJson = request.send();
		if (dataJson != null && dataJson.has("DATA")) {
			try {
				JSONObject json = dataJson.getJSONObject("DATA");
				if(json!=null && json.has("APDU")){
					apdu = json.getString("APDU");
				}
			} catch (JSONException e) {
			}
		}
		return apdu;
	}
	@Override
	public String requestOnline(CardBase cardBase, TradeInfo tradeInfo)
			throws NetworkException {
		// Same payload and reply handling as requestCardInfo, sent as request 1111.
		RequestBuilder request = new RequestBuilder(activity, 1111);
		request.putData("RANDOM", tradeInfo.random);
		request.putData("CARD_NO", tradeInfo.cardNo);
		if(orderSeqNo != null){
			request.putData("SEQ_NO", this.orderSeqNo);
		}else{
			request.putData("SEQ_NO", tradeInfo.seqNO);
		}
		request.putData("CITY_CODE", tradeInfo.card15File.CSDM);
		request.putData("CARD_15_FILE", tradeInfo.card15File.toString());
		request.putData("CARD_05_FILE", tradeInfo.card05File);
		String apdu = null;
		
		JSONObject dataJson = request.send();
		if (dataJson != null && dataJson.has("DATA")) {
			try {
				JSONObject json = dataJson.getJSONObject("DATA");
				if(json!=null && json.has("APDU")){
					apdu = json.getString("APDU");
				}
			} catch (JSONException e) {
			}
		}
		return apdu;
	}
	@Override
	public String requestApdus(CardBase cardBase, TradeInfo tradeInfo)
			throws NetworkException {
		// Request 1120 carries the reportTrade fields plus sequenceId and the APDUS value, and
		// returns the whole DATA object as JSON text, or null when DATA is missing.
		RequestBuilder request = new RequestBuilder(activity, 1120);
		request.putData("CARD_05_FILE", tradeInfo.card05File);
		request.putData("CARD_15_FILE", tradeInfo.card15File.toString());
		request.putData("txndate", tradeInfo.date);
		request.putData("txntime", tradeInfo.time);
		request.putData("city", tradeInfo.card15File.CSDM);
		request.putData("cardno", tradeInfo.cardNo);
		request.putData("cardver", tradeInfo.card15File.CSDM);
		request.putData("cardmtype", tradeInfo.card15File.KZULX);
		request.putData("cardstype", tradeInfo.card15File.KZILX);
		request.putData("deposit", tradeInfo.card15File.YJ);
		request.putData("cardvaldate", tradeInfo.card15File.YXRQ);
		request.putData("txmamt", tradeInfo.tradeAmount);
		request.putData("cardcnt", tradeInfo.tradeCount);
		request.putData("befamt", tradeInfo.tradeBeforeBalance);
		request.putData("lastsvinfo", tradeInfo.lastTradeInfo);
		request.putData("mac1", tradeInfo.MAC1);
		request.putData("posid", this.getPosId(tradeInfo));
		request.putData("posseq", "1");
		request.putData("tac", tradeInfo.TAC);
		request.putData("TRADE_STATUS", tradeInfo.tradeStatus);
		request.putData("UID", tradeInfo.uid);
		request.putData("BUSI_TYPE", "2");
		request.putData("BUSI_CODE", OrderManager.BusiCode.GJKCZ.code);
		request.putData("CARD_NO", tradeInfo.cardNo);
		request.putData("CITY_CODE", tradeInfo.card15File.CSDM);
		request.putData("AFTER_BALANCE", tradeInfo.tradeAfterBalance);
		request.putData("TAC", tradeInfo.TAC);
		request.putData("PAY_FLOW_ID", tradeInfo.busiFlowId);
		request.putData("BUSI_STATUS", 0);
		request.putData("TAC_FLAG",tradeInfo.tacFlag);
		request.putData("TRADE_DEV_TYPE",tradeInfo.tradeDevType);
		request.putData("CARD_RECORDS", this.buildCardRecords(tradeInfo));
		request.putData("sequenceId", tradeInfo.sequenceId);
		request.putData("APDUS", tradeInfo.apdus);
		String apdu = null;
		JSONObject dataJson = request.send();
		if (dataJson != null && dataJson.has("DATA")) {
			try {
				apdu = dataJson.getJSONObject("DATA").toString();
			} catch (JSONException e) {
			}
		}
		return apdu;
	}

	

}
