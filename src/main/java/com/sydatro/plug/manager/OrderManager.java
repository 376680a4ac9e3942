/*
 * Wraps the order and trade requests: each method builds a RequestBuilder from the inherited
 * Activity and a numeric request code, fills header and data fields, sends it, and reads the DATA
 * object of the JSON reply. createOrder turns that object into an OrderInfo and getTradeDetail
 * into a TradeDetail, while queryTradeList passes its builder to parseTradeList to get a list of
 * TradeList entries. JSON errors are rethrown as NetworkException or TKBException. The nested
 * enums map numeric codes to icon and string resource ids, with a fallback constant for codes they
 * do not list.
 */
package com.sydatro.plug.manager;

import android.app.Activity;

import com.sydatro.plug.R;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.model.OrderInfo;
import com.sydatro.plug.model.TradeDetail;
import com.sydatro.plug.model.TradeList;
import com.sydatro.plug.nio.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderManager extends BaseManager {
    public OrderManager(Activity activity) {
        super(activity);
    }

    /**
     * Sends request 1104 with the sequence number as the SEQ_NO header and ignores the reply.
     */
    public void confirmOrder(String seqNo) throws NetworkException{
        RequestBuilder builder = new RequestBuilder(activity,
                1104);
        builder.putHeader("SEQ_NO",seqNo);
        builder.send();
    }

    /**
     * Returns PAY_FLAG from the reply's DATA object, or null when DATA has no such key; a missing
     * DATA object or other JSON error is rethrown as NetworkException carrying only the message.
     */
    public String queryPayFlag(String seqNo,String bankNo)throws NetworkException{
        RequestBuilder builder = new RequestBuilder(activity,
                1103);
        builder.putHeader("seqNo",seqNo);
        builder.putHeader("BANK_NO",bankNo);
        String result = null;
        try {
            JSONObject ret = builder.send();
            JSONObject data = ret.getJSONObject("DATA");
            if (data.has("PAY_FLAG")){
                result = data.getString("PAY_FLAG");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new NetworkException(e.getMessage());
        }
        return result;

    }
    /**
     * Builds request 8203 from the plugin's bank id, goods id, business code and amounts, and
     * wraps the reply's DATA object together with seqNo in an OrderInfo.
     */
    public OrderInfo createOrder(String seqNo,
                                 PluginType type,
                                 int goodsId,
                                 int busiCode,
                                 int orderAmount,
                                 int saleAmount) throws TKBException {
        RequestBuilder r = new RequestBuilder(activity,
                8203);

        r.putHeader("seqNo",seqNo);
        // The same bank id is written under two data keys and again into the entity section, while
        // seqNo appears in both the header and the entity.
        r.putData("bankId",type.getBankId());
        r.putData("BANK_NO",type.getBankId());

        r.putEntity("seqNo",seqNo);
        r.putEntity("bankId",type.getBankId());
        // GOODS_ID is sent as a string header, and any non-positive id, such as 0 or -3, becomes
        // the literal "0".
        if (goodsId>0) {
            r.putHeader("GOODS_ID", goodsId + "");
        } else {
            r.putHeader("GOODS_ID", "0");
        }
        r.putData("BUSI_CODE",busiCode);

        r.putData("ORDER_AMOUNT", orderAmount);
        r.putData("SALE_AMOUNT", saleAmount);
        // A JSONException, for instance when DATA is absent, is wrapped in TKBException.
        try {
            JSONObject ret = r.send();
            JSONObject data = ret.getJSONObject("DATA");
            return new OrderInfo(seqNo,data);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TKBException(e);
        }
    }

    /**
     * Fetches one trade by sequence number with request 1001 and builds a TradeDetail from DATA.
     */
    public TradeDetail getTradeDetail(String seq_no) throws TKBException {
        RequestBuilder goodsBuilder = new RequestBuilder(activity,
                1001);
        goodsBuilder.putHeader("SEQ_NO",seq_no);
        try {
            // Waits 100 ms before sending; if interrupted, only the stack trace is printed and the
            // request still goes out.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            JSONObject tradeDetailObject = goodsBuilder.send();
            return new TradeDetail(tradeDetailObject.getJSONObject("DATA"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw  new TKBException(e);
        }
    }


    /**
     * Sends request 1000 with QUERY_TYPE 1, dzCardNo as the QUERY_PARAM header and the batch
     * number in the data, then hands the builder to parseTradeList.
     */
    public List<TradeList> queryTradeList(String dzCardNo,int batch) throws TKBException {
        RequestBuilder listBuilder = new RequestBuilder(activity,
                1000);
        listBuilder.putData("QUERY_TYPE",1);
        listBuilder.putHeader("QUERY_PARAM",dzCardNo);
        listBuilder.putData("BATCH",batch);
        return parseTradeList(listBuilder);
    }

    /**
     * Sends the given builder and turns each element of DATA.QUERY_LIST into a TradeList, in array
     * order. An empty array gives an empty list, and a missing DATA or QUERY_LIST throws
     * TKBException, so the method never returns null.
     */
    List<TradeList> parseTradeList(RequestBuilder builder) throws TKBException {
        List<TradeList> trades = null;
        try {
            trades = new ArrayList<>();
            JSONObject response = builder.send();
            JSONObject data = response.getJSONObject("DATA");
            JSONArray array = data.getJSONArray("QUERY_LIST");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                TradeList trade = new TradeList(object);
                trades.add(trade);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TKBException(e);
        }
        return trades;
    }

    /**
     * Sends request 1005 for the sequence number; the reply is not read.
     */
    public void cancelTrade(String seqNo) throws NetworkException {
        RequestBuilder cancelBuilder = new RequestBuilder(activity,
                1005);
        cancelBuilder.putHeader("SEQ_NO",seqNo);
        cancelBuilder.send();
    }

    /**
     * Each constant carries the bank id that createOrder sends under bankId and BANK_NO; for
     * example, WX sends 1006.
     */
    public enum PluginType{
        UNIONPAY(1001),TRANSIT_CARD(1000),
        BOC(1002),ZFB(1003),
        BFB(1005),WX(1006),
        CCB(1007);
        int bankId;

        PluginType(int i) {
            bankId = i;
        }
        public int getBankId(){
            return bankId;
        }
    }
    /**
     * Pairs a business code with an icon and a label resource.
     */
    public enum BusiCode {
        ALL(0,R.mipmap.icon_recordlist_hfcz,R.string.label_all),
        YXDK(100230,R.mipmap.icon_recordlist_yxdkcz,R.string.yxdk_item_yxdk),
        HFCZ(100228,R.mipmap.icon_recordlist_hfcz,R.string.hf_item_hfcz),
        LLCZ(100234,R.mipmap.icon_recordlist_llcz,R.string.ll_item_llcz),
        QBCZ(100229,R.mipmap.icon_recordlist_qbcz, R.string.common_item_qbcz),
        GJKCZ(100231,R.mipmap.icon_recordlist_gjkcz,R.string.item_gjkcz),
        GMFL(100233,R.mipmap.icon_recordlist_gmfl,R.string.lable_morewelfare),
        SDM(100235,R.mipmap.shuidianmei,R.string.common_item_sdm),
        JYK(100236,R.mipmap.icon_home_oil_hover,R.string.common_item_refuel_card),
        SC(100237,R.mipmap.icon_kball_logo,R.string.common_item_shopping),
        NCSDM(100238,R.mipmap.shuidianmei,R.string.common_item_sdm),
        SB(100239,R.mipmap.icon_kball_logo,R.string.common_item_shebao),
        JFGM(100240,R.mipmap.icon_jifen,R.string.common_item_jifengoumai);

        int iconId;
        int code;
        int textId;

        BusiCode(int c,int i,int t) {
            code = c;
            iconId = i;
            textId = t;
        }

        public int getIcon(){
            return  iconId;
        }
        public int getText(){
            return textId;
        }
        public int getCode(){
            return code;
        }
        /**
         * Scans the constants for a matching code, and codes not listed fall back to HFCZ, so
         * find(999) returns HFCZ while find(0) returns ALL.
         */
        public static BusiCode find(int code){
            BusiCode[] list = values();
            for(BusiCode busiCode : list){
                if (busiCode.code == code){
                    return busiCode;
                }
            }
            return HFCZ;
        }
    }

    /**
     * Consume type codes with icon and label resources; GJKCZ here uses code 1, which is unrelated
     * to BusiCode.GJKCZ and its 100231.
     */
    public enum ConsumeType{
        ALL(0,R.mipmap.icon_recordlist_hfcz,R.string.label_all),
        GJKCZ(1,R.mipmap.icon_recordlist_qbcz,R.string.label_trade_gjkcz),
        GJKXF(2,R.mipmap.icon_recordlist_yxdkcz,R.string.label_trade_gjkxf);

        int iconId;
        int code;
        int textId;

        ConsumeType(int c,int i,int t) {
            code = c;
            iconId = i;
            textId = t;
        }

        public int getIcon(){
            return  iconId;
        }
        public int getText(){
            return textId;
        }
        public int getCode(){
            return code;
        }
        /**
         * Unknown codes fall back to ALL, so find(7) returns the same constant as find(0).
         */
        public static ConsumeType find(int code){
            ConsumeType[] list = values();
            for(ConsumeType type : list){
                if (type.code == code){
                    return type;
                }
            }
            return ALL;
        }
    }
    /**
     * Trade status codes with label resources; all thirteen codes are distinct, so find has at
     * most one match.
     */
    public enum TradeStatus {
        SUCCESS(0,R.string.label_trade_success),
        FAIL(5,R.string.label_trade_fail),
        PROGRESSING(10,R.string.label_trade_progressing),
        UNTOPUP(12,R.string.label_trade_untopup),
        CANCELED(13,R.string.label_trade_canceled),
        WAIT(14,R.string.label_trade_wait),
        TOPUP_AGAIN(15,R.string.label_trade_topup_again),
        REFUND_SUCCESS(17,R.string.label_refund_success),
        REFUND_FAILED(18,R.string.label_refund_failed),
        REFUND_OF(19,R.string.label_refund_of),

        ALL(-1,R.string.label_all),
        PAY_SUCCESS(2,R.string.label_trade_pay_success),
        TOPUP_AGAIN_2(20,R.string.label_topup_failed);

        int textId;
        int code;

        TradeStatus(int c,int t) {
            code = c;
            textId = t;

        }
        public int getText(){
            return textId;
        }
        public int getCode(){
            return code;
        }
        /**
         * Unmatched codes return SUCCESS, while find(-1) yields ALL and find(20) yields
         * TOPUP_AGAIN_2.
         */
        public static TradeStatus find(int code){
            TradeStatus[] list = values();
            for(TradeStatus tradeStatus : list){
                if (tradeStatus.code == code){
                    return tradeStatus;
                }
            }
            return SUCCESS;
        }
    }
    /**
     * Uses the same codes and labels as TradeStatus, minus PAY_SUCCESS (2) and TOPUP_AGAIN_2 (20).
     */
    public enum OtherTradeStatus {
        ALL1(-1,R.string.label_all),
        SUCCESS1(0,R.string.label_trade_success),
        FAIL1(5,R.string.label_trade_fail),
        PROGRESSING1(10,R.string.label_trade_progressing),
        UNTOPUP(12,R.string.label_trade_untopup),
        CANCELED1(13,R.string.label_trade_canceled),
        WAIT1(14,R.string.label_trade_wait),
        TOPUP_AGAIN1(15,R.string.label_trade_topup_again),
        REFUND_OF1(19,R.string.label_refund_of),
        REFUND_SUCCESS1(17,R.string.label_refund_success),
        REFUND_FAILED1(18,R.string.label_refund_failed);

        int textId;
        int code;

        OtherTradeStatus(int c,int t) {
            code = c;
            textId = t;
        }
        public int getText(){
            return textId;
        }
        public int getCode(){
            return code;
        }
        /**
         * Because 2 and 20 are absent here, find(2) falls through to the SUCCESS1 fallback, unlike
         * TradeStatus.find(2).
         */
        public static OtherTradeStatus find(int code){
            OtherTradeStatus[] list = values();
            for(OtherTradeStatus tradeStatus : list){
                if (tradeStatus.code == code){
                    return tradeStatus;
                }
            }
            return SUCCESS1;
        }
    }
    public enum StateInfo{



    }
}
