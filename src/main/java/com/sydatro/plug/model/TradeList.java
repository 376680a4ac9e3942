/*
 * Holds one row of a trade history list, built either from a JSON record or directly from a
 * date-time and an amount.
 */
package com.sydatro.plug.model;

import com.sydatro.plug.manager.OrderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeList {

    public String seqNo;
    public String tradeDatetime;
    public int tradeAmount;
    public OrderManager.TradeStatus tradeStatus;
    public OrderManager.BusiCode busiCode;

    /**
     * Leaves seqNo, tradeStatus and busiCode null.
     */
    public TradeList(String datetime, int amount) {
        this.tradeDatetime = datetime;
        this.tradeAmount = amount;
    }

    /**
     * Each key is optional, and absent keys leave null or 0. A JSONException stops parsing at that
     * key, so a non-numeric TRADE_STATUS leaves tradeDatetime, busiCode and tradeAmount unset.
     */
    public TradeList(JSONObject mJson) {
        try {
            if (mJson.has("SEQ_NO")) {
                seqNo = mJson.getString("SEQ_NO");
            }

            if (mJson.has("TRADE_STATUS")) {
                tradeStatus = OrderManager.TradeStatus.find(mJson.getInt("TRADE_STATUS"));
            }

            if (mJson.has("TRADE_DATETIME")) {
                tradeDatetime = mJson.getString("TRADE_DATETIME");
            }

            if (mJson.has("BUSI_CODE")) {
                busiCode = OrderManager.BusiCode.find(mJson.getInt("BUSI_CODE"));
            }

            if (mJson.has("TRADE_AMOUNT")) {
                tradeAmount = mJson.getInt("TRADE_AMOUNT");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
