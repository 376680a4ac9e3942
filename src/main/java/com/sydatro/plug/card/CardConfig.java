/*
 * Keeps three static lookup tables for a trade's card: card name, card PIN and POS ID, each keyed
 * by a card code. The tables are filled once when the class loads, from TkbApplication.config if
 * it exists and isTest is set, and otherwise from built-in entries. Every lookup builds its key
 * the same way, from card15File.CSDM and cardNo.
 */
package com.sydatro.plug.card;

import android.text.TextUtils;

import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.ui.base.TkbApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 卡片编号配置信息
 */
public class CardConfig {
	/**
	 * Public and mutable, so any caller can change the names that later lookups return.
	 */
	public static Map<String, String> cardNames = new HashMap<String, String>();
	static Map<String, String> cardPins = new HashMap<String, String>();
	static Map<String, String> posIds = new HashMap<String, String>();

	static {
		// Runs only at class load, so the config must already be set by then; later changes to
		// TkbApplication.config are not picked up.
		if (TkbApplication.config != null && TkbApplication.config.isTest && cardNames.size() < 1) {
			for (int i = 0; i < TkbApplication.config.getCardNames().size(); i++) {
				cardNames.put(TkbApplication.config.getCardNames().get(i).getKey(),
						TkbApplication.config.getCardNames().get(i).getValue());
			}
			for (int i = 0; i < TkbApplication.config.getCardPins().size(); i++) {
				cardPins.put(TkbApplication.config.getCardPins().get(i).getKey(),
						TkbApplication.config.getCardPins().get(i).getValue());
			}
			for (int i = 0; i < TkbApplication.config.getPosIDs().size(); i++) {
				posIds.put(TkbApplication.config.getPosIDs().get(i).getKey(),
						TkbApplication.config.getPosIDs().get(i).getValue());
			}
		} else {
			cardNames.put("0000", "");
			cardNames.put("2420", "");
			cardNames.put("2498", "");

			cardPins.put("2420", "1234");
			cardPins.put("2498", "1234");

			posIds.put("2420", "");
			posIds.put("2498", "");
			posIds.put("0000", "123456789012");
		}
	}

	/**
	 * 取得CARD NAME
	 */
	public static final String getCardName(TradeInfo info) {
		String csdm = info.card15File.CSDM;
		if ("0000".equals(csdm)) {
			// A code of "0000" is replaced by the first four characters of the card number, so
			// cardNo "2420..." looks up "2420"; a cardNo shorter than four characters throws
			// StringIndexOutOfBoundsException.
			csdm = info.cardNo.substring(0, 4);
		}
		String val = cardNames.get(csdm);
		if (TextUtils.isEmpty(val)) {
			val = "";
		}
		return val;
	}

	/**
	 * 取得CARD PIN
	 */
	public static final String getCardPin(TradeInfo info) {
		String csdm = info.card15File.CSDM;
		if ("0000".equals(csdm)) {
			csdm = info.cardNo.substring(0, 4);
		}
		String val = cardPins.get(csdm);
		if (TextUtils.isEmpty(val)) {
			val = "";
		}
		return val;
	}

	/**
	 * 取得CARD POS ID
	 */
	public static final String getPosId(TradeInfo info) {
		String csdm = info.card15File.CSDM;
		if ("0000".equals(csdm)) {
			csdm = info.cardNo.substring(0, 4);
		}
		String val = posIds.get(csdm);
		if (TextUtils.isEmpty(val)) {
			// A missing or empty POS ID yields a fixed value rather than "", so the result alone
			// can't show whether a real entry exists; hasPosId answers that.
			val = "123456789012";
		}
		return val;
	}

	public static boolean hasPosId(TradeInfo info) {
		String csdm = info.card15File.CSDM;
		if ("0000".equals(csdm)) {
			csdm = info.cardNo.substring(0, 4);
		}
		String val = posIds.get(csdm);
		return !TextUtils.isEmpty(val);
	}
}
