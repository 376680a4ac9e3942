/*
 * Reads a transit card over either an NFC channel or a Bluetooth reader and fills a TradeInfo for
 * the server. doTrade drives the sequence: readBasicInfo selects the application and reads the 05
 * file, then routeByCardType picks the card's application. After that it reads the 15 file,
 * derives card numbers by city code, reads the balance and collects records with one of three
 * strategies, and it may run an online check. Every card exchange goes through transmit, which
 * chooses the NFC channel or the Bluetooth helper from localMode, so localMode must be set before
 * any read. PollingThread reuses transmit to keep probing the card until an exchange fails.
 */
package com.sydatro.plug.card;

import android.nfc.Tag;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.card.reader.CardReader;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.model.Card15File;
import com.sydatro.plug.model.Card18File;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.CheckDigit;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.DateUtils;
import com.sydatro.plug.utils.HexUtils;
import com.sydatro.plug.utils.LogUploader;
import com.sydatro.plug.utils.LogUtils;
import com.sydatro.plug.utils.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 读卡通用类
 */
public abstract class CardTradeReader extends CardBase {
	protected BluetoothFacade btHelper;// 蓝牙助手
	/**
	 * Empty select names; buildApdu turns each into a 6-byte select with Lc 0, and these are sent
	 * as the last routing stage.
	 */
	public static final byte[] EMPTY_BYTES = {};
	public static final byte[] RESET_BYTES = {};
	/**
	 * Shared with PollingThread. Clearing it ends the polling loop after the current cycle, and
	 * the thread sets it back to true when it exits.
	 */
	protected boolean polling = true;// 是否轮询
	protected CardReader apduHelper;// apdu指令封装

	/**
	 * apduHelper is obtained once here from the Bluetooth device and is reused for every remote
	 * exchange.
	 */
	public CardTradeReader(Tag tag, CardExchange exchange, CardChannel reader, BluetoothFacade device) {
		super(exchange);
		this.nfcReader = reader;
		this.btHelper = device;
		this.apduHelper = CardReader.getInstance(btHelper);
	}

	/**
	 * In local mode the card is reset by closing the NFC channel and reconnecting it with the same
	 * type. Otherwise the Bluetooth reader performs the reset.
	 */
	public void resetCard(int type) throws CardException {
		if (localMode) {
			nfcReader.close();
			nfcReader.connect(type);
		} else
			apduHelper.resetCard(type);
	}

	/**
	 * Starts true, but doTrade overwrites it first, so transmit, resetCard and describeDevice
	 * follow the caller's choice for that read.
	 */
	protected boolean localMode = true;// 是否是内置读卡
	protected CardChannel nfcReader;// nfc读卡器

	/**
	 * 发送指令
	 * 
	 * @param data
	 *            指令数据
	 * @param type
	 *            卡通道
	 * @return 卡片应答
	 * @throws CardException
	 */
	public byte[] transmit(byte[] data, int type) throws CardException {
		byte[] response = null;
		if (!localMode) {
			if (data != null) {
				String charsAsHex = HexUtils.bytesToHex(data);
				if (charsAsHex.toUpperCase().indexOf("") < 0) {
					charsAsHex = "" + charsAsHex.toUpperCase();
					String bytesAsHex = apduHelper.sendCommand(charsAsHex, 2000, false, type);
					response = HexUtils.hexStringToBytes(bytesAsHex);
				}
			}
		} else {
			response = nfcReader.send(data, type);
		}
		return response;
	}

	/**
	 * 执行联机处理
	 * 
	 * @param trade
	 *            交易信息
	 * @throws NetworkException
	 * @throws CardException
	 */
	public void executeOnlineTrade(TradeInfo trade) throws NetworkException, CardException {
		try {
			byte[] rus = transmit(HexUtils.hexStringToBytes(""), 1);
			trade.random = HexUtils.bytesToHexRange(rus, 0, rus.length - 2);
			String msg = transport.requestCardInfo(this, trade);
			if (msg != null && msg.trim().length() > 0)
				transmit(HexUtils.hexStringToBytes(msg), 1);

		} catch (CardException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 执行联机校验命令
	 * 
	 * @param tradeInfo
	 *            交易信息
	 * @throws NetworkException
	 */
	public void executeSecondaryTrade(TradeInfo tradeInfo) throws NetworkException {
		try {
			byte[] rus = transmit(HexUtils.hexStringToBytes(""), 1);
			tradeInfo.random = HexUtils.bytesToHexRange(rus, 0, rus.length - 2);
			String msg = transport.requestOnline(this, tradeInfo);
			if (msg != null && msg.trim().length() > 0)
				transmit(HexUtils.hexStringToBytes(msg), 1);
		} catch (CardException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取卡片基本信息
	 * 
	 * @param type
	 *            卡通道
	 * @return 交易信息
	 * @throws CardException
	 */
	private TradeInfo readBasicInfo(int type) throws CardException {
		boolean isDoubleKey = false;// 默认是单钱包
		TradeInfo tradeInfo = new TradeInfo();
		try {
			transmit(CardCommands.selectApplication, type);
			byte[] select = transmit(HexUtils.hexStringToBytes(""), type);
			String subStr = HexUtils.bytesToHexRange(select, 6, 2);
			if (("").indexOf(subStr) > -1) {// 非联合
				tradeInfo.isCityUnion = false;
			} else if (("").indexOf(subStr) > -1) {// 联合卡
				tradeInfo.isCityUnion = true;
				// These records stay in card18Files and become the starting list of
				// readRecordsWithFallback when its type is not 1.
				tradeInfo.card18Files = readRecordsPlain(2, tradeInfo);// 解析18文件
			} else {
				tradeInfo.isCityUnion = true;
			}
			isDoubleKey = true;// 两层钱包
		} catch (CardException err) {
			err.printStackTrace();
		}
		if (tradeInfo.isCityUnion) {
			if (isDoubleKey)
				resetCard(type);
			transmit(CardCommands.selectMasterFile, type);
			if (isDoubleKey)
				tradeInfo.isDoubleKey = true;// 两层钱包
			try {
				byte[] card05 = transmit(HexUtils.hexStringToBytes(""), type);
				tradeInfo.card05File = HexUtils.bytesToHexRange(card05, 0, card05.length - 2);
			} catch (CardException err) {
				if (err.getErrorCode().equals(""))
					throw err;
			}
		}

		return tradeInfo;
	}

	/**
	 * 根据05文件中的城市联合标识选择应用，选择失败时依次尝试后续指令
	 * 
	 * @param tradeInfo
	 *            交易基本信息
	 * @param type
	 *            卡通道
	 */
	private TradeInfo routeByCardType(TradeInfo tradeInfo, int type) throws CardException {
		byte[] card05 = null;
		if (tradeInfo.card05File != null)
			card05 = HexUtils.hexStringToBytes(tradeInfo.card05File);
		// switch (0) always enters case 0, which shares the default label, and the later labels
		// act as fall-through stages. Each stage breaks on success. A CardException with any code
		// other than the listed one moves on to the next stage, and errors in case 4 propagate.
		switch (0) {
		default:
		case 0:
			try {
				if ((card05 != null && tradeInfo.card05File != null) && tradeInfo.card05File.length() > 0) {
					// 城市联合标识
					String appFlag = HexUtils.bytesToHexRange(card05, 2, 2);
					// 城市联合标识更详细的卡应用方式
					String selCity = HexUtils.bytesToHexRange(card05, 17, 1);
					if ("".equals(appFlag)) {
						tradeInfo.cardType = selCity;
						String cSelFile = HexUtils.bytesToHexRange(card05, 28, 1);
						selCity = selCity.toUpperCase(Locale.getDefault());
						if ((("").equals(selCity) || ("").equals(selCity)) && !("").equals(cSelFile.toUpperCase())) {
							transmit(CardCommands.selectDirectory3F01, type);
						} else {
							transmit(CardCommands.selectDedicatedFile, type);
						}
						
					} else if (("").equals(appFlag)) {
						if (("").equals(selCity) || ("").equals(selCity) || ("").equals(selCity)
								|| ("").equals(selCity) || ("").equals(selCity)) {
							transmit(CardCommands.selectTransitUnionApplication, type);
						} else {
							transmit(CardCommands.selectCityUnionApplication, type);
						}
					} else {
						transmit(CardCommands.selectDedicatedFile, type);
					}
				} else
					transmit(CardCommands.selectDedicatedFile, type);
				break;
			} catch (CardException err) {
				if (err.getErrorCode().equals(""))
					throw err;
			}
			// 失败时继续尝试下一条指令
		case 1:
			try {
				transmit(CardCommands.selectTransitUnionApplication, type);
				break;
			} catch (CardException err) {
				err.printStackTrace();
				if (err.getErrorCode().equals(""))
					throw err;
			}
		case 2:
			try {
				transmit(HexUtils.hexStringToBytes(""), type);
				break;
			} catch (CardException err) {
				err.printStackTrace();
				if (err.getErrorCode().equals(""))
					throw err;
			}
		case 3:
			try {
				transmit(CardCommands.selectDirectoryDF01, type);
				break;
			} catch (CardException err) {
				err.printStackTrace();
				if (err.getErrorCode().equals(""))
					throw err;
			}
		case 4:
			transmit(buildApdu(EMPTY_BYTES), type);
			transmit(buildApdu(RESET_BYTES), type);
			break;
		}
		return tradeInfo;
	}

	/**
	 * 获取卡片余额
	 * 
	 * @param type
	 *            通道标识
	 * @param tradeInfo
	 *            交易信息
	 */
	protected int readBalance(int type, TradeInfo tradeInfo) throws CardException {
		int currentBalance;
		if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
				&& ("").equals(tradeInfo.card15File.CSDM)) {
			byte[] rbyte = transmit(CardCommands.getBalanceType1, type);
			currentBalance = HexUtils.bytesToInt(rbyte, 0, 4);
		} else {
			byte[] rbyte = transmit(CardCommands.getBalanceType2, type);
			currentBalance = HexUtils.bytesToInt(rbyte, 0, 4);
		}

		// 超出合理范围时翻转符号位
		if (currentBalance > 100000 || currentBalance < -100000)
			currentBalance = currentBalance - Integer.MIN_VALUE;
		return currentBalance;
	}

	/**
	 * 常规读取交易记录
	 * 
	 * @param type
	 *            卡通道
	 * @param tradeInfo
	 *            交易信息
	 * @return 交易记录
	 */
	protected ArrayList<Card18File> readRecordsWithFallback(int type, TradeInfo tradeInfo) {
		ArrayList<Card18File> card18Files = null;
		if (tradeInfo.card18Files != null)
			card18Files = (ArrayList<Card18File>) tradeInfo.card18Files;
		if (card18Files == null || type == 1)
			card18Files = new ArrayList<Card18File>();
		byte read = 1;
		Card18File card18;
		while (read <= 10) {
			card18 = readRecordWithRetry(read, type, tradeInfo);
			if (card18 != null) {
				if (card18.JYRQ != null && !card18.JYRQ.equals("00000000") && card18.JYSJ != null
						&& !card18.JYSJ.equals("000000") && card18.JYJE > 0)
					card18Files.add(card18);
			} else
				break;
			read++;
		}
		Collections.sort(card18Files);
		return card18Files;
	}

	/**
	 * 单层钱包直接读取
	 * 
	 * @param type
	 *            卡通道
	 * @param tradeInfo
	 *            交易信息
	 * @return 交易记录
	 */
	protected ArrayList<Card18File> readRecordsPlain(int type, TradeInfo tradeInfo) {
		ArrayList<Card18File> card18Files = null;
		if (tradeInfo.card18Files != null)
			card18Files = (ArrayList<Card18File>) tradeInfo.card18Files;
		if (card18Files == null || type == 1)
			card18Files = new ArrayList<Card18File>();
		byte read = 1;
		Card18File card18;
		while (read <= 10) {
			card18 = readRecordTertiary(read, type, tradeInfo);
			if (card18 != null) {
				if (card18.JYRQ != null && !card18.JYRQ.equals("00000000") && card18.JYSJ != null
						&& !card18.JYSJ.equals("000000") && card18.JYJE > 0)
					card18Files.add(card18);
			} else
				break;
			read++;
		}
		Collections.sort(card18Files);
		return card18Files;
	}

	/**
	 * 合并备份记录与常规交易记录，排序后最多保留10条
	 * 
	 * @param type
	 *            标记
	 * @param tradeInfo
	 *            交易信息
	 * @return ArrayList<Card18File>
	 */
	protected ArrayList<Card18File> readRecordsMerged(int type, TradeInfo tradeInfo) {
		Set<Card18File> recs = new HashSet<Card18File>();
		Card18File card18;
		byte read = 1;
		while (read <= 5) {// 备份最多读取5条记录
			card18 = readRecordSecondary(read, type, tradeInfo);
			if (card18 != null) {
				recs.add(card18);
			} else
				break;
			read++;
		}

		read = 1;
		while (read <= 10) {
			card18 = readRecordPrimary(read, type, tradeInfo);
			if (card18 != null)
				recs.add(card18);
			else
				break;
			read++;
		}
		ArrayList<Card18File> card18Files = new ArrayList<Card18File>(recs);

		Collections.sort(card18Files);
		while (card18Files.size() > 10) {
			card18Files.remove(10);
		}
		return card18Files;
	}

	/**
	 * 与{@link #readRecordsMerged(int, TradeInfo)}类似，区别在于第一部分记录由
	 * {@link #readRecordQuaternary(byte, int, TradeInfo)}读取
	 * 
	 * @param type
	 *            卡通道
	 * @param tradeInfo
	 *            交易信息实体
	 * @return 集合
	 */
	protected ArrayList<Card18File> readRecordsMergedAlt(int type, TradeInfo tradeInfo) {
		Set<Card18File> recs = new HashSet<Card18File>();
		Card18File card18;
		byte read = 1;
		while (read <= 10) {// 最多读取10条记录
			card18 = readRecordQuaternary(read, type, tradeInfo);
			if (card18 != null) {
				recs.add(card18);
			} else
				break;
			read++;
		}

		read = 1;
		while (read <= 10) {
			card18 = readRecordPrimary(read, type, tradeInfo);
			if (card18 != null)
				recs.add(card18);
			else
				break;
			read++;
		}
		ArrayList<Card18File> card18Files = new ArrayList<Card18File>(recs);

		Collections.sort(card18Files);
		while (card18Files.size() > 10) {
			card18Files.remove(10);
		}
		return card18Files;
	}

	/**
	 * 读取交易记录文件
	 * 
	 * @param recordNo
	 *            记录编号
	 * @param type
	 *            设备
	 * @param tradeInfo
	 *            交易信息
	 * @return Card18File
	 */
	public Card18File readRecordPrimary(byte recordNo, int type, TradeInfo tradeInfo) {
		byte[] crs = null;
		try {
			byte[] cmd = new byte[] {};
			crs = transmit(cmd, type);
		} catch (CardException e) {
			e.printStackTrace();
		}
		Card18File card18 = null;
		if (crs != null) {
			card18 = new Card18File(crs);
		}
		return card18;
	}

	/**
	 * 读取18文件的备份记录
	 * 
	 * @param recordNo
	 *            记录编号
	 * @param type
	 *            设备
	 * @param tradeInfo
	 *            交易信息
	 * @return Card18File
	 */
	public Card18File readRecordSecondary(byte recordNo, int type, TradeInfo tradeInfo) {
		byte[] crs = null;
		try {
			byte[] cmd = new byte[] {};
			crs = transmit(cmd, type);
		} catch (CardException e) {
			e.printStackTrace();
		}
		Card18File card18 = null;
		if (crs != null)
			card18 = new Card18File(crs);
		return card18;
	}

	/**
	 * 直接读取交易记录
	 * 
	 * @param recordNo
	 *            记录编号
	 * @param type
	 *            设备
	 * @param tradeInfo
	 *            交易信息
	 * @return Card18File
	 */
	public Card18File readRecordTertiary(byte recordNo, int type, TradeInfo tradeInfo) {
		byte[] crs = null;
		try {
			byte[] cmd = new byte[] {};
			crs = transmit(cmd, type);
		} catch (CardException e) {
			e.printStackTrace();
		}
		Card18File card18 = null;
		if (crs != null)
			card18 = new Card18File(crs);
		return card18;
	}

	/**
	 * 读取另一组交易记录
	 * 
	 * @param recordNo
	 *            记录编号
	 * @param type
	 *            设备
	 * @param tradeInfo
	 *            交易信息
	 * @return Card18File
	 */
	public Card18File readRecordQuaternary(byte recordNo, int type, TradeInfo tradeInfo) {
		byte[] crs = null;
		try {
			byte[] cmd = new byte[] {};
			crs = transmit(cmd, type);
		} catch (CardException e) {
			e.printStackTrace();
		}
		Card18File card18 = null;
		if (crs != null)
			card18 = new Card18File(crs);
		return card18;
	}

	/**
	 * 读取用户信息,用于获取卡号
	 * 
	 * @param type
	 *            设备标识
	 * @return Card15File
	 */
	private Card15File readCard15File(int type) throws CardException {
		Card15File card15 = null;

		byte[] rby = transmit(CardCommands.readBinary15, type);
		card15 = new Card15File(rby);
		return card15;

	}

	/**
	 * 读取19文件数据
	 * 
	 * @param type
	 *            设备标识
	 * @return String
	 */
	private String readSerialData(int type) throws CardException {
		byte[] rby = transmit(CardCommands.readRecord2, type);
		return HexUtils.bytesToHex(rby);
	}

	/**
	 * 构造包含指令及应答的json格式数据
	 */
	public String buildJsonResult(int type) {
		String result = null;
		try {
			byte[] response = transmit(CardCommands.initializeUpdateWithChallenge, type);
			if (response != null) {
				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("",
						HexUtils.bytesToHex(CardCommands.initializeUpdateWithChallenge));
				object.addProperty("", HexUtils.bytesToHex(response));
				object.addProperty("", "");
				array.add(object);
				result = array.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 按城市代码选择读取交易记录的指令，失败时改用备用指令
	 */
	private Card18File readRecordWithRetry(byte record, int type, TradeInfo tradeInfo) {
		byte[] crs;
		try {
			 if (("").indexOf(tradeInfo.card15File.CSDM) > -1 && tradeInfo.cardType!=null &&("").equals(tradeInfo.cardType.toUpperCase())) {
				throw new CardException("", "");
			} else if (tradeInfo.card15File.CSDM != null && tradeInfo.card15File.CSDM.length() > 0
					&& ("").indexOf(tradeInfo.card15File.CSDM) > -1) {
				throw new CardException("", "");
			} else {
				crs = ("").indexOf(tradeInfo.card15File.CSDM) >= 0 && tradeInfo.isDoubleKey
						? transmit(new byte[] {}, type)
						: transmit(new byte[] {}, type);
			}
		} catch (CardException err) {
			try {
				crs = ("").indexOf(tradeInfo.card15File.CSDM) < 0 ? 
						transmit(new byte[] {}, type)  : 
							transmit(new byte[] {}, type);
			} catch (CardException err2) {
				LogUtils.error("", "" + err2.getMessage());
				return null;
			}
		}
		return new Card18File(crs);
	}


	/**
	 * 将交易数据写入卡片
	 * 
	 * @param tradeInfo
	 *            交易信息实体
	 * @param type
	 *            通道
	 * @throws CardException
	 */
	public void writeTradeData(TradeInfo tradeInfo, int type) throws CardException {
		ByteBuffer bb;
		String mac = transport.getMac(this, tradeInfo);
		String dataToWrite = null;
		if (!TextUtils.isEmpty(mac)) {
			try {
				bb = ByteBuffer.allocate(5 + mac.length() / 2);
				((Buffer) bb.put(new byte[] {  }).put((byte) (mac.length() / 2))
						.put(HexUtils.hexStringToBytes(mac))).flip();
				dataToWrite = HexUtils.bytesToHex(bb.array());
				transmit(bb.array(), type);
			} catch (CardException err) {
				// The failed command and error are uploaded under CSDM and seqNO before being
				// rethrown; mac is reused to hold this message.
				mac = "" + tradeInfo.cardNo + "" + tradeInfo.seqNO + "" + dataToWrite + ""
						+ err.getErrorCode() + "" + err.getMessage();
				LogUploader.upload(tradeInfo.card15File.CSDM, tradeInfo.seqNO, mac);
				err.printStackTrace();
				throw err;
			}
		}
	}

	/**
	 * 获取设备类型
	 * 
	 * @return 设备描述
	 */
	public String describeDevice() {
		String result = "";
		if (!localMode) {
			StringBuffer sb = new StringBuffer();
			sb.append("");
			if (TkbApplication.userId != null && TkbApplication.userId.length() > 0) {
				sb.append("" + TkbApplication.userId);
			}
			if (btHelper.getConnectedDevice() != null && btHelper.getConnectedDevice().getDevice().getName() != null)
				sb.append("" + btHelper.getConnectedDevice().getDevice().getName());
			if (btHelper.getConnectedDevice() != null && btHelper.getConnectedDevice().getDevice().getAddress() != null)
				sb.append("" + btHelper.getConnectedDevice().getDevice().getAddress());
			result = sb.toString();
		}
		return result;
	}

	/**
	 * 读取卡片信息
	 * 
	 * @param channelType
	 *            卡通道
	 * @param local
	 *            是否内置读卡
	 * @return 交易信息
	 * @throws CardException
	 */
	public TradeInfo doTrade(int channelType, boolean local) throws CardException {
		localMode = local;
		TradeInfo tradeInfo = new TradeInfo();
		try {
			tradeInfo = readBasicInfo(channelType);
			if (tradeInfo.isCityUnion)
				tradeInfo = routeByCardType(tradeInfo, channelType);
			tradeInfo.card15File = readCard15File(channelType);
			if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
					&& ("").equals(tradeInfo.card15File.CSDM)) {
				writeTradeData(tradeInfo, channelType);
				tradeInfo.cardNo = tradeInfo.card15File.FKFBS;
				tradeInfo.cardPrintNo = tradeInfo.cardNo;
			} else if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
					&& ("").indexOf(tradeInfo.card15File.CSDM) > -1) {
				tradeInfo.card19File = readSerialData(channelType);
				tradeInfo.cardNo = tradeInfo.card15File.YYXLH;
				// The printed number comes from the 4-byte int at offset 16 of the 15 file, padded
				// by padLeft to width 9.
				int flowNO = HexUtils.bytesToInt(tradeInfo.card15File.getData(), 16, 4);
				tradeInfo.cardPrintNo = StringUtils.padLeft(""+flowNO, 9, "");
				if(tradeInfo.card19File!=null)
				tradeInfo.creditsNum = HexUtils
						.bytesToInt(HexUtils.hexStringToBytes(tradeInfo.card19File), 19, 3);
			} else if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
					&& ("").indexOf(tradeInfo.card15File.CSDM) > -1) {
				tradeInfo.cardNo = tradeInfo.card15File.YYXLH;
				tradeInfo.cardPrintNo = CheckDigit
						.appendCheckDigit(tradeInfo.cardNo.substring(tradeInfo.cardNo.length() - 12));
			} else if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
					&& ("").indexOf(tradeInfo.card15File.CSDM) > -1) {

				tradeInfo.cardNo = tradeInfo.card15File.YYXLH;
				tradeInfo.cardPrintNo = CommonUtils.toPrintNo(tradeInfo.cardNo);
			} else if (tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null
					&& ("").indexOf(tradeInfo.card15File.CSDM) > -1) {

				tradeInfo.cardNo = tradeInfo.card15File.YYXLH;
				tradeInfo.cardPrintNo = tradeInfo.cardNo;
				if (!tradeInfo.isCityUnion) {
					// Prints 10 bytes from offset 10 of the 15 file, which is 20 hex characters,
					// and drops the first character, leaving 19.
					tradeInfo.cardPrintNo = HexUtils
							.bytesToHexRange(tradeInfo.card15File.getData(), 10, 10);
					tradeInfo.cardPrintNo = tradeInfo.cardPrintNo.substring(1,
							tradeInfo.cardPrintNo.length());
				}

			} else {
				tradeInfo.cardNo = tradeInfo.card15File.YYXLH;
				tradeInfo.cardPrintNo = tradeInfo.cardNo;
			}
			tradeInfo.tradeBeforeBalance = readBalance(channelType, tradeInfo);
			// The merged readers start a fresh set, while the fallback reader may extend records
			// from readBasicInfo.
			if (("").equals(tradeInfo.card15File.CSDM)) {
				tradeInfo.card18Files = readRecordsMerged(channelType, tradeInfo);
			} else if (("").indexOf(tradeInfo.card15File.CSDM) > -1) {
				tradeInfo.card18Files = readRecordsMergedAlt(channelType, tradeInfo);
			} else {
				tradeInfo.card18Files = readRecordsWithFallback(channelType, tradeInfo);
			}
			tradeInfo.name = CardConfig.getCardName(tradeInfo);
			// On channel 3 for the listed city codes, the online check runs when YXRQ is not after
			// six months from now. A card that expires in four months, or has already expired, is
			// checked.
			if(channelType==3
					&&(tradeInfo != null && tradeInfo.card15File != null && tradeInfo.card15File.CSDM != null && ("").indexOf(tradeInfo.card15File.CSDM) > -1)) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				c.add(Calendar.MONTH, 6);
				// 有效期在六个月以内时执行联机校验
				if (!c.getTime().before(DateUtils.parseDate(tradeInfo.card15File.YXRQ, DateUtils.monthPattern))) {
					executeSecondaryTrade(tradeInfo);
				}
			}

			if (localMode) {
				tradeInfo.uid = nfcReader.getUid();
			}
			tradeInfo.tradeDevType = describeDevice();
		} catch (CardException err) {
			err.printStackTrace();
			throw new CardException(err.getErrorCode(), err.getMessage());
		} catch (Exception err) {
			err.printStackTrace();
			throw new CardException("", err.getMessage());
		}
		return tradeInfo;
	}

	/**
	 * Sends a balance command on channel 1 every 80 ms, choosing its variant from the given
	 * TradeInfo. It stops when an exchange fails, the thread is interrupted or polling is cleared,
	 * and then it restores polling for the next thread.
	 */
	public class PollingThread extends Thread {

		public TradeInfo info;

		public PollingThread(TradeInfo info) {
			this.info = info;
		}

		@Override
		public void run() {
			super.run();
			while (polling) {
				try {
					Thread.sleep(80L);
					if (info != null && info.card15File != null && info.card15File.CSDM != null
							&& ("").equals(info.card15File.CSDM)) {
						transmit(CardCommands.getBalanceType1, 1);
					} else {
						transmit(CardCommands.getBalanceType2, 1);
					}
				} catch (CardException e) {
					polling = false;
					e.printStackTrace();

				} catch (InterruptedException e) {
					polling = false;
					e.printStackTrace();
				}
			}
			polling = true;
		}
	}

}
