package com.sydatro.plug.card;

import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.model.TradeInfo;

/**
 * 卡交易中和云平台的交互接口
 */
public interface CardExchange {
	/**
	 * 检测卡是否被Lock
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @return true 为Lock
	 */
	public boolean isBlocked(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 获取交易信息
	 *
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @return 交易密钥计算数据和终端号uid
	 */
	public String[] buildKeyData(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 准备交易信息
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 */
	public TradeInfo prepareTradeInfo(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 向服务器获取卡信息
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @throws NetworkException
	 */
	public String requestCardInfo(CardBase reader, TradeInfo tradeInfo) throws NetworkException;

	/**
	 * 向服务器上传交易内容
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @throws NetworkException
	 */
	public String requestOnline(CardBase reader, TradeInfo tradeInfo) throws NetworkException;

	/**
	 * 上传交易内容
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @return 交易信息
	 * @throws TKBException
	 */
	public TradeInfo getTradeResult(CardBase reader, TradeInfo tradeInfo) throws TKBException;

	/**
	 * 获取加密后的写卡数据
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 */
	public String getMac(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 获取pin加密块
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 */
	public String getPinBlock(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 上报充值结果
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @throws NetworkException
	 */
	public void reportTrade(CardBase reader, TradeInfo tradeInfo) throws NetworkException;

	/**
	 * 交易处理后处理
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 */
	public void postProcess(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 结束交易
	 * 
	 * @param reader
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 */
	public void finishTrade(CardBase reader, TradeInfo tradeInfo);

	/**
	 * 向云平台请求apdus
	 * 
	 * @param cardBase
	 *            卡输入信息
	 * @param tradeInfo
	 *            交易信息
	 * @return apdus的JSON字符串
	 * @throws NetworkException
	 */
	public String requestApdus(CardBase cardBase, TradeInfo tradeInfo) throws NetworkException;
}
