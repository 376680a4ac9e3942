/*
 * Default card-exchange behaviour for trade managers: no blocking, key data built from a fixed
 * prefix and the POS id, and a MAC read from the card PIN config. It also supplies a digit-wise
 * check code and a card-record string that subclasses reuse in requests.
 */
package com.sydatro.plug.manager;

import android.annotation.SuppressLint;

import com.sydatro.plug.card.CardBase;
import com.sydatro.plug.card.CardConfig;
import com.sydatro.plug.card.CardExchange;
import com.sydatro.plug.model.TradeInfo;

public abstract class BaseTradeManager implements CardExchange {
	protected boolean enabled = true;

	protected String getPosId(TradeInfo tradeInfo) {
		return CardConfig.getPosId(tradeInfo);
	}

	@Override
	public boolean isBlocked(CardBase cardBase, TradeInfo tradeInfo) {
		return false;
	}

	@Override
	public String[] buildKeyData(CardBase cardBase, TradeInfo tradeInfo) {
		return new String[] { "01", this.getPosId(tradeInfo) };
	}

	@Override
	public String getMac(CardBase cardBase, TradeInfo tradeInfo) {
		return CardConfig.getCardPin(tradeInfo);
	}

	@Override
	public String getPinBlock(CardBase cardBase, TradeInfo tradeInfo) {
		// Only cards whose 15 file CSDM equals "2253" get a check code; every other card yields
		// null.
		return "2253".equals(tradeInfo.card15File.CSDM) ? this
				.computeCheckCode(tradeInfo.cardNo) : null;
	}

	@SuppressLint("DefaultLocale")
	String computeCheckCode(String cardNo) {
		char[] noChars = cardNo.toUpperCase().toCharArray();
		String keyString = "4163958262438749";
		char[] keyChars = keyString.toCharArray();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			int a = noChars[i] - 0x30;
			int b = keyChars[i] - 0x30;
			result.append("" + ((a + b) % 10));
		}
		return result.toString().substring(0, 12);
	}
	/**
	 * Joins the toString of every non-null entry with no separator; a null or empty list gives an
	 * empty string.
	 */
	public String buildCardRecords(TradeInfo tradeInfo){
		String cardRecords = "";
		if(tradeInfo.card18Files != null && tradeInfo.card18Files.size() > 0){
			for(int i = 0; i < tradeInfo.card18Files.size(); i++){
				if(tradeInfo.card18Files.get(i)!= null)
				cardRecords = cardRecords + tradeInfo.card18Files.get(i).toString();
			}
		}
		return cardRecords;
	}
}
