/*
 * Holds the state of one card session, which is the current TradeInfo and the CardExchange that
 * talks to the server, and two helpers that card readers use. buildApdu formats a select-by-name
 * command. verifyTradeResult compares a server-side trade with the card's own records and then
 * sets the TAC marker, tacFlag and busiFlowId on tradeInfo. It reads the tradeInfo field and may
 * replace it, so a card read must fill that field and its card18Files first.
 */
package com.sydatro.plug.card;

import com.sydatro.plug.model.Card18File;
import com.sydatro.plug.model.TradeInfo;

import java.nio.ByteBuffer;

/**
 * 卡基类
 */
public abstract class CardBase {
	public TradeInfo tradeInfo; // 交易信息实体
	public CardExchange transport;

	public CardBase( CardExchange exchange) {
		this.transport = exchange;
	}

	/**
	 * Builds an ISO 7816-4 SELECT by name: 00 A4 04 00, then Lc, the name bytes and Le 00. A
	 * 7-byte name gives a 13-byte array.
	 */
	public byte[] buildApdu( byte... key) {
		int length = key.length;
		ByteBuffer baBuffer = ByteBuffer.allocate(6 + key.length);
		baBuffer.put((byte) 0x00).put((byte) 0xA4).put((byte) 0x04).put((byte) 0x00)
				.put((byte) length).put(key).put((byte) 0x00);
		return baBuffer.array();
	}

	/**
	 * 校验交易是否正确
	 * 
	 * @param jsonInfo
	 *            获取的交易信息
	 * @return boolean
	 */
	public boolean verifyTradeResult(TradeInfo jsonInfo) {
		boolean flag = true;
		TradeInfo cardTrade = null;
		cardTrade = transport.prepareTradeInfo(this, this.tradeInfo);
		String[] recordKey = transport.buildKeyData(this, this.tradeInfo);
		String locKey = recordKey[1];
		if (cardTrade != null) {
			if (cardTrade.date != null && cardTrade.time != null) {
				cardTrade.card15File = this.tradeInfo.card15File;
				cardTrade.card05File = this.tradeInfo.card05File;
				double cardKey;
				double serverKey;
				cardKey = 0;
				if (tradeInfo.card18Files != null && tradeInfo.card18Files.size() > 0) {
					// The date and time strings are joined and parsed as one number, so date "11"
					// and time "22" give 1122. Each record goes through the same step.
					serverKey = Double.parseDouble(cardTrade.date + cardTrade.time);
					boolean isLarger = false;// 是否有大于的情况
					boolean isExists = false;
					boolean isFound = false;// 是否存在同一终端的记录
					// Walks the records in list order. It stops at the first record matching the
					// key that equals the server key or is older than it. Newer records only set
					// isFound.
					for (Card18File card18 : tradeInfo.card18Files) {
						if (card18.JYZDBH.equals(locKey)) {
							cardKey = Double.parseDouble(card18.JYRQ + card18.JYSJ);
							if (cardKey == serverKey) {
								isExists = true;
								tradeInfo = cardTrade;
								tradeInfo.TAC = "FFFFFFFF";
								tradeInfo.busiFlowId = cardTrade.seqNO;
								if (cardTrade.seqNO != null && cardTrade.seqNO.length() != 0) {

								} else {
									transport.postProcess(this, this.tradeInfo);
								}
								break;
							} else if (serverKey > cardKey) {
								isLarger = true;// 存在比自己的还大
								isFound = true;
								break;
							}
							isFound = true;
						}
					}
					// With no exact match the outcome is 22222222 when an older record was met,
					// and 11111111 with 0002 when only newer ones were. When no record matched the
					// key, 11111111 with 0001 replaces either.
					if (!isExists) {
						if (!isLarger) {
							tradeInfo = cardTrade;
							tradeInfo.TAC = "11111111";
							tradeInfo.tacFlag = "0002";
							tradeInfo.busiFlowId = cardTrade.seqNO;
						} else {
							tradeInfo = cardTrade;
							tradeInfo.TAC = "22222222";
							tradeInfo.busiFlowId = cardTrade.seqNO;
						}
						if (!isFound) {
							tradeInfo = cardTrade;
							tradeInfo.TAC = "11111111";
							tradeInfo.tacFlag = "0001";
							tradeInfo.busiFlowId = cardTrade.seqNO;
						}
					}
				} else {// 有交易信息但卡内无记录
					tradeInfo = cardTrade;
					tradeInfo.TAC = "11111111";
					tradeInfo.tacFlag = "0003";
					tradeInfo.busiFlowId = cardTrade.seqNO;
				}
			} else {
				flag = false;
			}
		} else {
			// With no server trade the same matching runs against jsonInfo, but it updates the
			// existing tradeInfo in place. An exact match returns at once without postProcess, and
			// an empty record list ends as 0001.
			if (jsonInfo.date != null && jsonInfo.time != null && jsonInfo.seqNO != null) {
				boolean isLarger = false;// 是否有大于的情况
				boolean isFound = false;// 是否存在同一终端的记录
				if (tradeInfo.card18Files.size() > 0) {
					double cardKey;
					double serverKey;
					serverKey = Double.parseDouble(jsonInfo.date + jsonInfo.time);
					for (Card18File card18 : tradeInfo.card18Files) {
						if (card18.JYZDBH.equals(locKey)) {
							cardKey = Double.parseDouble(card18.JYRQ + card18.JYSJ);
							if (cardKey == serverKey) {
								tradeInfo.TAC = "FFFFFFFF";
								tradeInfo.busiFlowId = jsonInfo.seqNO;
								return flag;
							} else if (serverKey > cardKey) {
								isLarger = true;// 存在比自己的还大
								isFound = true;
								break;
							}
							isFound = true;
						}
					}
				}
				if (!isLarger) {
					tradeInfo.TAC = "11111111";
					tradeInfo.tacFlag = "0002";
					tradeInfo.busiFlowId = jsonInfo.seqNO;
				} else {
					tradeInfo.TAC = "22222222";
					tradeInfo.busiFlowId = jsonInfo.seqNO;
				}
				if (!isFound) {
					tradeInfo.TAC = "11111111";
					tradeInfo.tacFlag = "0001";
					tradeInfo.busiFlowId = jsonInfo.seqNO;
				}
			} else {
				flag = false;
			}
		}
		return flag;
	}

}
