/*
 * Holds one trade's details built from a JSON response. The JSON constructor copies each
 * recognised upper-case key into a field, and getNormalItems and getSpecialItems turn the two
 * nested info objects into sorted label/value rows. The object can cross a Parcel, but only trade
 * status, business code and the two info objects travel; every other field comes back as its
 * default after createFromParcel. The item getters need their info object to be non-null, and
 * writeToParcel needs both enums and both info objects set.
 */
package com.sydatro.plug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydatro.plug.manager.OrderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeDetail implements Parcelable {

    /**
     * Set by passing the integer BUSI_CODE to BusiCode.find; stays null when the key is absent, as
     * does tradeStatus.
     */
    public OrderManager.BusiCode busiCode;


    public OrderManager.TradeStatus tradeStatus;

    /**
     * Flat objects whose keys, sorted as strings, give the row order and whose text after the
     * first '@' gives the row label; see getNormalItems.
     */
    public JSONObject normalTradeInfo;
    public JSONObject specialTradeInfo;

    /**
     * Both stay 0 when their keys are missing, so a 0 here cannot be told apart from an absent
     * value.
     */
    public int amount;
    public int sale_amount;

    public String points;
    public String total_points;
    public String service_name;
    public String time_out;
    public String pay_time_out;
    public String card_NO;

    public String CITY_CODE;
    public String seq_NO;
    public String txnDate;
    public String txnTime;
    public JSONArray PAY_PLUG_IN_INFO;
    public JSONArray GOODS_INFO;
    public String bonus_use;
    public String bank_no;
    public String PRIZE_ID;
    public String JOIN_CONTENT;
    public String JOIN_FLAG;
    public String PRIZE_CODE;
    public String GOODS_FLAG;
    public String CARD_PRINT_NO;

    public TradeDetail() {

    }

    /**
     * Every key is optional, and a missing key leaves its field at null or 0. All reads share one
     * try block, so a JSONException on one key (e.g. AMOUNT holding non-numeric text) stops
     * parsing there: earlier fields keep their values and every later field stays unset. The
     * exception is printed, not thrown.
     */
    public TradeDetail(JSONObject mJson) {

        try {
            if (mJson.has("BUSI_CODE")) {
                busiCode = OrderManager.BusiCode.find(mJson.getInt("BUSI_CODE"));
            }

            if (mJson.has("TRADE_STATUS")) {
                tradeStatus = OrderManager.TradeStatus.find(mJson.getInt("TRADE_STATUS"));
            }

            if (mJson.has("NORMAL_TRADE_INFO")) {
                normalTradeInfo = mJson.getJSONObject("NORMAL_TRADE_INFO");
            }

            if (mJson.has("SPECIAL_TRADE_INFO")) {
                specialTradeInfo = mJson.getJSONObject("SPECIAL_TRADE_INFO");
            }

            if (mJson.has("AMOUNT")) {
                amount = mJson.getInt("AMOUNT");
            }

            if (mJson.has("SALE_AMOUNT")) {
                sale_amount = mJson.getInt("SALE_AMOUNT");
            }

            if (mJson.has("POINTS")) {
                points = mJson.getString("POINTS");
            }

            if (mJson.has("TOTAL_POINTS")) {
                total_points = mJson.getString("TOTAL_POINTS");
            }

            if (mJson.has("SERVICE_NAME")) {
                service_name = mJson.getString("SERVICE_NAME");
            }

            if (mJson.has("TIME_OUT")) {
                time_out = mJson.getString("TIME_OUT");
            }

            if (mJson.has("PAY_TIME_OUT")) {
                pay_time_out = mJson.getString("PAY_TIME_OUT");
            }

            if (mJson.has("CARD_NO")) {
                card_NO = mJson.getString("CARD_NO");
            }

            if (mJson.has("CITY_CODE")) {
                CITY_CODE = mJson.getString("CITY_CODE");
            }

            if (mJson.has("SEQ_NO")) {
                seq_NO = mJson.getString("SEQ_NO");
            }

            if (mJson.has("TXNDATE")) {
                txnDate = mJson.getString("TXNDATE");
            }

            if (mJson.has("TXNTIME")) {
                txnTime = mJson.getString("TXNTIME");
            }

            if (mJson.has("PAY_PLUG_IN_INFO")) {
                PAY_PLUG_IN_INFO = mJson.getJSONArray("PAY_PLUG_IN_INFO");
            }

            if (mJson.has("GOODS_INFO")) {
                GOODS_INFO = mJson.getJSONArray("GOODS_INFO");
            }

            if (mJson.has("BONUS_USE")) {
                bonus_use = mJson.getString("BONUS_USE");
            }

            if (mJson.has("BANK_NO")) {
                bank_no = mJson.getString("BANK_NO");
            }

            if (mJson.has("PRIZE_ID")) {
                PRIZE_ID = mJson.getString("PRIZE_ID");
            }

            if (mJson.has("JOIN_CONTENT")) {
                JOIN_CONTENT = mJson.getString("JOIN_CONTENT");
            }

            if (mJson.has("JOIN_FLAG")) {
                JOIN_FLAG = mJson.getString("JOIN_FLAG");
            }

            if (mJson.has("PRIZE_CODE")) {
                PRIZE_CODE = mJson.getString("PRIZE_CODE");
            }

            if (mJson.has("GOODS_FLAG")) {
                GOODS_FLAG = mJson.getString("GOODS_FLAG");
            }

            if (mJson.has("CARD_PRINT_NO")) {
                CARD_PRINT_NO = mJson.getString("CARD_PRINT_NO");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the keys of normalTradeInfo, sorts them as strings and emits one {label, value}
     * pair per key. Sorting is lexicographic, so "10@Fee" precedes "2@Date". Example: keys
     * "02@Amount" and "01@Card" give [["Card", v1], ["Amount", v2]]. A null normalTradeInfo throws
     * NullPointerException.
     */
    public String[][] getNormalItems() {
        List<String[]> items = new ArrayList<String[]>();

        List<String> list = new ArrayList<String>();
        Iterator it = normalTradeInfo.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            list.add(key);
        }

        Collections.sort(list);

        for (String key : list) {
            // A key with no '@' makes indexOf return -1, so substring(0) keeps the whole key as
            // the label. Only the first '@' splits, so "a@b@c" gives "b@c". A key whose getString
            // fails is skipped, so the result can have fewer rows than keys.
            try {
                // label is the part of the key after '@'
                String[] item = {key.substring(key.indexOf("@") + 1), normalTradeInfo.getString(key)};
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty info object yields a zero-length array, not null.
        return items.toArray(new String[0][0]);
    }

    /**
     * Same steps as getNormalItems over specialTradeInfo, with the same ordering, label and skip
     * rules; a null specialTradeInfo throws NullPointerException.
     */
    public String[][] getSpecialItems() {
        List<String[]> items = new ArrayList<String[]>();

        List<String> list = new ArrayList<String>();
        Iterator it = specialTradeInfo.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            list.add(key);
        }

        Collections.sort(list);

        for (String key : list) {
            try {
                // label is the part of the key after '@'
                String[] item = {key.substring(key.indexOf("@") + 1), specialTradeInfo.getString(key)};
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items.toArray(new String[0][0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes status, business code, normal info, then special info, and createFromParcel must
        // read in exactly this order. The enums go as ordinal(), and the reader passes that number
        // to find(int). The JSON objects travel as their text and are parsed again on arrival.
        dest.writeInt(tradeStatus.ordinal());
        dest.writeInt(busiCode.ordinal());
        dest.writeString(normalTradeInfo.toString());
        dest.writeString(specialTradeInfo.toString());
    }

    public static final Creator<TradeDetail> CREATOR = new Creator<TradeDetail>() {

        @Override
        public TradeDetail[] newArray(int size) {
            return new TradeDetail[size];
        }

        @Override
        public TradeDetail createFromParcel(Parcel source) {
            // Built with the empty constructor, so every field not read below stays null or 0.
            TradeDetail detail = new TradeDetail();
            detail.tradeStatus = OrderManager.TradeStatus.find(source.readInt());
            detail.busiCode = OrderManager.BusiCode.find(source.readInt());
            try {
                detail.normalTradeInfo = new JSONObject(source.readString());
                detail.specialTradeInfo = new JSONObject(source.readString());
            } catch (JSONException e) {
                // If the first string fails to parse, neither info object is set; if the second
                // fails, only specialTradeInfo stays null. The detail is still returned, so a
                // later getter on the missing object would throw.
                e.printStackTrace();
            }
            return detail;
        }
    };
}
