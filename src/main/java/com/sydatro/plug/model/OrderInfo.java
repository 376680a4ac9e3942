/*
 * Builds an order from a platform sequence number and a JSON object, and formats the amount, held
 * in fen, as yuan text.
 */
package com.sydatro.plug.model;

import android.annotation.SuppressLint;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class OrderInfo {

	public String seqNo; // 订单序列号 平台
	public String merId; // 商户号
	public String merName; // 商户名称
	public int orderAmount; // 订单总金额，单位分
	public String orderCurrency;// 货币类型 如156-人民币
	public String orderDescription; // 订单描述
	public String goodsId;// 商品ID
	public String orderId; // 订单号 服务商号-商户号-商户流水
	public String orderInfo; // 订单信息（用于接入支付插件）
	public String payTime; // 订单支付时间（格式为：yyyyMMddHHmmss，如：20091227091010）

	public OrderInfo(String seqNo, JSONObject orderInfo) {
		super();
		this.seqNo = seqNo;

		try {
			if (orderInfo.has("merId")) {
				this.merId = orderInfo.getString("merId");
			}
			if (orderInfo.has("merName")) {
				this.merName = orderInfo.getString("merName");
			}
			if (orderInfo.has("orderAmount")) {
				// Stays 0 when the key is absent.
				this.orderAmount = orderInfo.getInt("orderAmount");
			}

			if (orderInfo.has("orderCurrency")) {
				this.orderCurrency = orderInfo.getString("orderCurrency");
			}
			if (orderInfo.has("orderDescription")) {
				this.orderDescription = orderInfo.getString("orderDescription");
			}
			// These three keys are read without a has() guard. A missing one throws, the catch
			// prints it, and orderInfo after them is never read, while fields set earlier keep
			// their values.
			this.goodsId = orderInfo.getString("goodsId");
			this.orderId = orderInfo.getString("orderId");
			this.payTime = orderInfo.getString("payTime");
			if (orderInfo.has("orderInfo")) {
				this.orderInfo = orderInfo.getString("orderInfo");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	public String formatAmount() {
		// Divides fen by 100 and rounds to two places, so 1999 becomes "¥19.99". String.format
		// uses the default Locale for the decimal mark, which is the case the class-level
		// DefaultLocale suppression covers.
		return String.format("¥%.2f", orderAmount / 100f);
	}

	@Override
	public String toString() {
		return "OrderInfo [seqNo=" + seqNo + ", merId=" + merId + ", merName="
				+ merName + ", orderAmount=" + orderAmount
				+ ", orderCurrency=" + orderCurrency + ", orderDescription="
				+ orderDescription + ", goodsId=" + goodsId + ", orderId="
				+ orderId + ", orderInfo=" + orderInfo + ", payTime=" + payTime
				+ "]";
	}

	
	
}
