package com.sydatro.plug.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is optional; the two JSON arrays are stored as parsed, not copied into model
 * objects.
 */
public class GJCZOrderInfo {

	public String goodsId; // 8974	商户用户授权码	0-N	服务商号-商户号-商户流水

	public String seq_no; // 9347	上游流水

	public String TIME_OUT; // 15873	支付超时时间

	public String seqNo; // 流水

	public String pos_id; // 计费设备id
	
	public JSONArray PAY_PLUG_IN_INFO;// goods_id 商品ID  bankType 支付类型 trip_money 行驶金额 trip_money_out 出行码
	
	public JSONArray GOODS_INFO;// goods_id 商品ID  price 支付类型 discount 行驶金额 sn 出行码 isDeduction 是否扣费 

	/**
	 * seq_no and seqNo are different keys and land in different fields.
	 */
	public GJCZOrderInfo(JSONObject orderInfo) {
		super();

		try {
			if (orderInfo.has("goodsId")) {
				this.goodsId = orderInfo.getString("goodsId");
			}
			if (orderInfo.has("seq_no")) {
				this.seq_no = orderInfo.getString("seq_no");
			}
			if (orderInfo.has("seqNo")) {
				this.seqNo = orderInfo.getString("seqNo");
			}
			if (orderInfo.has("pos_id")) {
				this.pos_id = orderInfo.getString("pos_id");
			}
			if (orderInfo.has("TIME_OUT")) {
				this.TIME_OUT = orderInfo.getString("TIME_OUT");
			}
			if (orderInfo.has("PAY_PLUG_IN_INFO")) {
				this.PAY_PLUG_IN_INFO = orderInfo.getJSONArray("PAY_PLUG_IN_INFO");
			}
			if (orderInfo.has("GOODS_INFO")) {
				this.GOODS_INFO = orderInfo.getJSONArray("GOODS_INFO");
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	
}
