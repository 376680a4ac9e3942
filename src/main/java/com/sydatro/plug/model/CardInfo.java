/*
 * Copies one card entry from a JSON object into public string fields, one per upper-case key.
 */
package com.sydatro.plug.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInfo {

	public String icon; // 卡bin编号
	public String name; // 卡bin名称
	public String cardNo; // 卡编号
	public String color; // 颜色
	public String amount; // 余额
	public String alertDate; // 日期
	public String remarks;// 其他说明
	public String cardBagId; // 卡包编号

	/**
	 * Absent keys leave their field null. If a read throws a JSONException, it is printed, the
	 * fields after it stay null, and the constructor still returns normally.
	 */
	public CardInfo(JSONObject cardInfo) {

		try {
			if (cardInfo.has("ICON")) {
				this.icon = cardInfo.getString("ICON");
			}
			if (cardInfo.has("NAME")) {
				this.name = cardInfo.getString("NAME");
			}
			if (cardInfo.has("CARD_NO")) {
				this.cardNo = cardInfo.getString("CARD_NO");
			}

			if (cardInfo.has("COLOR")) {
				this.color = cardInfo.getString("COLOR");
			}
			if (cardInfo.has("AMOUNT")) {
				this.amount = cardInfo.getString("AMOUNT");
			}
			if (cardInfo.has("ALERT_DATE")) {
				this.alertDate = cardInfo.getString("ALERT_DATE");
			}
			if (cardInfo.has("REMARKS")) {
				this.remarks = cardInfo.getString("REMARKS");
			}
			if (cardInfo.has("CARD_BAG_ID")) {
				this.cardBagId = cardInfo.getString("CARD_BAG_ID");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}
	
	
}
