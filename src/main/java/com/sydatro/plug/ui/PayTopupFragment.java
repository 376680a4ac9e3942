/*
 * Runs the payment step of a card top-up. It reads the trade, the offered payment plugins and any
 * red packets or coupons from a Bundle, then shows the card, the amount to pay and a countdown.
 * The user may swap the coupon through RedPacketActivity; a zero balance is paid through the
 * confirm button and anything else through the bank list. Picking a list entry creates an order
 * through OrderManager, and for WX a PrepayTask gets a prepay id and hands a signed PayReq to the
 * WeChat app. Results come back through the a(int,int,Intent) override, the "WXResp" preference
 * read in k(), or a server flag query. Each outcome ends on page 3 of the host GJKTopupActivity or
 * on TopupResultActivity. The counting flag is shared by the countdown, the prepay callback and
 * the result handlers.
 */
package com.sydatro.plug.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.manager.OrderManager;
import com.sydatro.plug.model.BankInfo;
import com.sydatro.plug.model.OrderInfo;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.ui.adapter.BankListAdapter;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.ui.dialog.TaskProgressDialog;
import com.sydatro.plug.utils.CheckDigit;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.LogUtils;
import com.sydatro.plug.utils.ToastUtils;
import com.sydatro.plug.utils.pay.OrderHelper;
import com.sydatro.plug.utils.pay.PayResult;
import com.sydatro.plug.utils.wx.WxPayUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类为第三步：支付信息Fragment
 */
public class PayTopupFragment extends BaseCardFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Host, cast from c() in initViews; k() calls its onPaySuccess before notifyPaySuccess on a WX
     * success.
     */
    private GJKTopupActivity activity;

    private TextView amountView;

    private TextView cardNoView;

    private TextView nameView;
    private TextView redPacketText;
    private TextView virtualAmountView;
    private RelativeLayout redPacketLayout;
    private ImageView redPacketArrow;
    /**
     * Amount still to be paid, in hundredths (shown as value / 100.0f with the yuan sign), equal
     * to tradeAmount minus goodsAmount; e.g. 5000 - 500 = 4500 shows "45.0". After the order is
     * created it is replaced by the server's orderAmount and sent as total_fee.
     */
    private int virtualAmount;
    private TextView paymentText;
    private TextView countDownView;

    private ListView bankListView;

    private Button confirmButton;

    private TradeInfo tradeInfo;

    private BankInfo selectedBank;

    private OrderHelper orderHelper;
    private OrderManager orderManager;
    private OrderInfo orderInfo;
    /**
     * -1 means no coupon or red packet is applied; goodsAmount is then 0.
     */
    private int goodsId = -1;
    private int goodsAmount = 0;
    private String couponName;//优惠券名称
    /**
     * Remaining seconds; countDownTask shows it and lowers it by one each tick while counting is
     * true.
     */
    private int countDown = 0;

    /**
     * countDownTask reposts itself on this handler every second until o() or finishTopup removes
     * it.
     */
    private Handler handler = new Handler();

    private List<BankInfo> bankList = new ArrayList<>();
    /**
     * Raw JSON arrays from the arguments: payment plugins to offer and available red
     * packets/coupons.
     */
    JSONArray bankLists = null, goodsList = null;
    private String uuid;
    /**
     * While false the countdown stops lowering countDown and applyPrepay drops its result; cleared
     * after success and by l() and m(), set again by k() and a(int,int,Intent).
     */
    private boolean counting = true;
    /**
     * With bonusMode 1, "1" locks the red-packet row: the text says none was used, the row is not
     * clickable and its click handler returns early.
     */
    public String bonusUse = "1";
    /**
     * 1 when initViews found arguments, 0 otherwise; selects which red-packet rules refreshView
     * and the row click apply.
     */
    private int bonusMode = 0;
    /**
     * When bonusMode is 1 and bonusUse is not "1", a positive value hides the arrow and makes the
     * row click return early.
     */
    public int bankNo = 0;

    /**
     * Channel of the order just created; k() and a(int,int,Intent) branch on it to read the
     * result.
     */
    private OrderManager.PluginType payType;
    /**
     * Filled by checkPayResult: "0" leads to notifyPaySuccess, "1" to the result page, any other
     * value changes nothing.
     */
    private String bankPayStatus;
    /**
     * HTML template for the amount to pay; %1$s receives the yuan value, e.g. "45.0".
     */
    private String amountFormat = "应付金额:<font color=\"#fd710f\">%1$s元</font>";

    /**
     * 完成交易
     */
    private void notifyPaySuccess() {
        // Data for page 3 of the host; the order-id key also gets tradeInfo.seqNO here.
        // selectedBank must already be set or the bank id line throws.
        Bundle data = new Bundle();
        data.putString("com.sollanex.tkb.EXTRA_SEQ_NO", tradeInfo.seqNO);
        data.putString("com.sollanex.tkb.EXTRA_ORDER_ID", tradeInfo.seqNO);
        data.putString("com.sollanex.tkb.EXTRA_BANK_ID", Integer.toString(selectedBank.type.getBankId()));
        data.putString("com.sollanex.tkb.EXTRA_CARD_NO", tradeInfo.cardNo);
        data.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT",tradeInfo.tradeAmount);
        // Stops the countdown so it cannot reach zero and jump to the result page after a success.
        counting = false;
        if (c() != null) {
            ((GJKTopupActivity) c()).showPage(3, data);
        }
    }

    @Override
    protected void onInitData(Bundle args, BluetoothFacade facade) {
        // Parses the arguments again and redraws; readArguments appends to bankList instead of
        // replacing it.
        readArguments(args);
        refreshView();
    }

    @Override
    protected void onCardReaderReady(BluetoothFacade facade) {

    }

    @Override
    protected boolean isDebugMode() {
        return false;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onTimeout() {

    }

    @Override
    protected void onTradeFinished() {
        // Without a sequence number only the host is finished; otherwise TopupResultActivity opens
        // with its button shown.
        if (tradeInfo == null || tradeInfo.seqNO == null)
            c().finish();
        else {
            Intent intent = new Intent(c(), TopupResultActivity.class);
            intent.putExtra("com.sollanex.tkb.EXTRA_SHOW_BUTTON", true);
            intent.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", tradeInfo.seqNO);
            a(intent);
            c().finish();
        }
    }

    @Override
    protected void showBluetoothReading() {

    }

    @Override
    protected void onConnectError() {

    }

    @Override
    protected void onReset() {

    }

    /**
     * Fills tradeInfo, the JSON lists, bonusUse, bankNo and bankList from the Bundle.
     */
    public void readArguments(Bundle args) {
        // May be null; later steps that touch tradeInfo check for that first.
        tradeInfo = args.getParcelable("com.sollanex.tkb.EXTRA_DATA");
        try {
            // If either JSON string fails to parse, the JSONException skips the rest of this
            // block, so bonusUse, bankNo and bankList keep their earlier values.
            if (args.getString("bankLists", null) != null) {
                bankLists = new JSONArray(args.getString("bankLists"));
            }
            if (args.getString("goods", null) != null) {
                goodsList = new JSONArray(args.getString("goods"));
            }
            bonusUse = args.getString("com.sollanex.tkb.EXTRA_BONUS_USE", "1");
            try {
                // A missing bank number parses the default "0"; a non-numeric one falls back to 0.
                bankNo = Integer.parseInt(args.getString("com.sollanex.tkb.EXTRA_BANK_NO", "0"));
            } catch (NumberFormatException e) {
                bankNo = 0;
                e.printStackTrace();
            }
            // Only entries whose PLUG_IN_ID equals the WX plugin id become list rows, using the WX
            // icon and the entry's PLUG_IN_NAME. Entries without the key keep id 0, and a
            // non-numeric id is caught and also leaves 0.
            if (bankLists != null && bankLists.length() > 0) {
                for (int i = 0; i < bankLists.length(); i++) {
                    JSONObject bankListsJSONObject = bankLists.getJSONObject(i);
                    int plug_in_id = 0;
                    String plug_in_name = "";
                    try {
                        if (bankListsJSONObject.has("PLUG_IN_ID")) {
                            plug_in_id = Integer.parseInt(bankListsJSONObject.getString("PLUG_IN_ID"));
                            plug_in_name = bankListsJSONObject.getString("PLUG_IN_NAME");
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (plug_in_id == OrderManager.PluginType.WX.getBankId()) {
                        bankList.add(new BankInfo(OrderManager.PluginType.WX, R.mipmap.icon_pay_wx, plug_in_name));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A numeric countdown overrides tradeInfo.countDown. This parse is outside any try, so a
        // non-numeric value throws NumberFormatException.
        String cd = args.getString("com.sollanex.tkb.EXTRA_COUNT_DOWN");
        if (tradeInfo != null) {
            // Starts as the full trade amount until refreshView or a returned coupon subtracts
            // goodsAmount.
            virtualAmount = tradeInfo.tradeAmount;
            if (cd != null && cd.length() > 0) {
                tradeInfo.countDown = Integer.parseInt(cd);
            }
            UserPreference userPreference = new UserPreference(c());
            // Stores the trade sequence number under "mSeqNo" so other code can read it through
            // UserPreference.
            userPreference.saveStringData("mSeqNo", tradeInfo.seqNO);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gjk_topup3;
    }

    @Override
    protected void initViews() {
        activity = (GJKTopupActivity) c();
        LogUtils.error("new--->" + activity);
        bindViews();
        activity = (GJKTopupActivity) c();
        // payReq and wxApi must exist before onItemClick checks for the WeChat app or a prepay
        // result is sent.
        payReq = new PayReq();
        wxApi = WXAPIFactory.createWXAPI(c(), "YOUR_WX_APP_ID", false);
        Bundle args = b();
        if (args != null) {
            readArguments(args);
            // Arguments present switch the red-packet row to the bonusUse/bankNo rules in
            // refreshView.
            bonusMode = 1;
        } else {
            bonusMode = 0;
        }
        refreshView();
    }

    private void refreshView() {
        // The adapter and click listener are set only when readArguments added at least one WX
        // entry.
        if (bankList != null && bankList.size() > 0) {
            bankListView.setAdapter(new BankListAdapter(c(), bankList));
            bankListView.setOnItemClickListener(this);
        }
        orderManager = new OrderManager(c());
        // Mode 0: the row stays clickable with its arrow; the "none available" text appears only
        // when goodsList is null or empty.
        if (bonusMode == 0) {
            if (null == goodsList || goodsList.length() == 0 || goodsList.equals("[]")) {
                redPacketText.setText("您暂无可使用红包");
            }
            redPacketLayout.setClickable(true);
            redPacketArrow.setVisibility(View.VISIBLE);
        } else {
            // Mode 1 cases: bonusUse "1" locks the row; otherwise bankNo 0 shows "none available"
            // with an arrow, and bankNo above 0 shows "not used" without one. Both of those leave
            // the row clickable.
            if ("1".equals(bonusUse)) {
                redPacketText.setText("您未使用红包!");
                redPacketLayout.setClickable(false);
                redPacketArrow.setVisibility(View.GONE);
            } else {
                if (bankNo == 0) {
                    redPacketText.setText("您暂无可使用红包");
                    redPacketArrow.setVisibility(View.VISIBLE);
                } else {
                    redPacketText.setText("您未使用红包!");
                    redPacketArrow.setVisibility(View.GONE);
                }
                redPacketLayout.setClickable(true);
            }
        }
        // The first goods entry is applied as the default coupon. This block reads
        // tradeInfo.tradeAmount, so it needs a non-null tradeInfo.
        if (goodsList != null && goodsList.length() > 0) {
            try {
                JSONObject goodsListJSONObject = goodsList.getJSONObject(0);
                if (goodsListJSONObject.has("GOODS_ID")) {
                    goodsId = Integer.parseInt(goodsListJSONObject.getString("GOODS_ID"));
                }
                if (goodsListJSONObject.has("GOODS_AMOUNT")) {
                    goodsAmount = Integer.parseInt(goodsListJSONObject.getString("GOODS_AMOUNT"));
                }
                if (goodsListJSONObject.has("GOODS_NAME")) {
                    // A name containing the word for discount is labelled a coupon; any other name
                    // is labelled a red packet.
                    if (goodsListJSONObject.getString("GOODS_NAME").contains("优惠")) {
                        couponName = "优惠券";
                    } else {
                        couponName = "红包";
                    }
                }
                // Example: tradeAmount 5000 and GOODS_AMOUNT "5000" give 0, so the confirm button
                // replaces the bank list. GOODS_AMOUNT "1000" gives 4000, so the bank list stays
                // and "40.0" is shown.
                virtualAmount = tradeInfo.tradeAmount - goodsAmount;
                if (virtualAmount == 0) {
                    paymentText.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.VISIBLE);
                    bankListView.setVisibility(View.GONE);
                } else {
                    paymentText.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.GONE);
                    bankListView.setVisibility(View.VISIBLE);
                }
                redPacketText.setText(String.format(a(R.string.gjk_label_red_packet_txt), goodsAmount / 100.0f + "元" + couponName));
                String strAmount = String.format(a(R.string.gjk_label_virtual_amount), "" + virtualAmount / 100.0f);
                Spannable sp_amount = new SpannableStringBuilder(strAmount);
                sp_amount.setSpan(new ForegroundColorSpan(Color.parseColor("#fd710f")), strAmount.indexOf(":") + 1, strAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The displayed amount comes from amountFormat through Html.fromHtml; its font tag
                // supplies the colour.
                Spanned sp = Html.fromHtml(String.format(amountFormat, "" + virtualAmount / 100.0f));
                virtualAmountView.setText(sp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(tradeInfo != null) {
            amountView.setText(String.format(a(R.string.gjk_label_topup_amount), "" + tradeInfo.tradeAmount / 100.0f));
            cardNoView.setText(String.format(a(R.string.gjk_label_cardno), tradeInfo.cardNo));

            // For city code "4500", only the last 12 characters are shown, with a check digit from
            // CheckDigit appended; e.g. a 16-character number keeps characters 5 to 16.
            if(tradeInfo.cardNo != null && tradeInfo.cityCode != null && "4500".equals(tradeInfo.cityCode) && tradeInfo.cardNo.length() >= 12) {
                cardNoView.setText(String.format(a(R.string.gjk_label_cardno), CheckDigit.appendCheckDigit(tradeInfo.cardNo.substring(tradeInfo.cardNo.length() - 12))));
            }
            nameView.setText(tradeInfo.name);
            if (tradeInfo.countDown > 0) {
                // Posting at uptime 0 is already in the past, so the first tick runs on the next
                // loop pass and then repeats every second.
                countDown = tradeInfo.countDown;
                // 每秒刷新一次
                handler.postAtTime(countDownTask, 0);
            }
            // Recomputed even without goods, where goodsAmount is 0 and the result equals
            // tradeAmount.
            virtualAmount = tradeInfo.tradeAmount - goodsAmount;
            String strAmount = String.format(a(R.string.gjk_label_virtual_amount), "" + virtualAmount / 100.0f);
            Spannable sp_amount = new SpannableStringBuilder(strAmount);
            sp_amount.setSpan(new ForegroundColorSpan(Color.parseColor("#fd710f")), strAmount.indexOf(":") + 1, strAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spanned sp = Html.fromHtml(String.format(amountFormat, "" + virtualAmount / 100.0f));
            virtualAmountView.setText(sp);
            //点击红包
            redPacketLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A locked row ignores clicks. Otherwise RedPacketActivity opens with request
                    // code 100 and gets the current goods id, the list (or "[]") and the trade
                    // amount; its reply is handled in a(int,int,Intent).
                    if ((bonusMode == 1 && "1".equals(bonusUse))
                            || (bonusMode == 1 && "0".equals(bonusUse) && bankNo > 0)) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(c(), RedPacketActivity.class);
                    intent.putExtra("id", goodsId);
                    intent.putExtra("goods", goodsList == null ? "[]" : goodsList.toString());
                    intent.putExtra("Amount", tradeInfo.tradeAmount);
                    intent.putExtra(CommonUtils.EXTRA_REQUEST_CODE, 100);
                    a(intent, 100);
                }
            });
        }
        // Reads the uuid for this user from UserPreference; nothing else here reads the field.
        uuid = UserPreference.getInstance(c()).getUuid();
    }

    private void bindViews() {
        // Runs before readArguments and refreshView, which use these views. Confirm stays hidden
        // until a zero balance shows it.
        orderHelper = new OrderHelper();
        amountView = (TextView) findView(R.id.amount);
        cardNoView = (TextView) findView(R.id.cardno);
        nameView = (TextView) findView(R.id.name);
        redPacketLayout = (RelativeLayout) findView(R.id.red_packet_select_layout);
        redPacketText = (TextView) findView(R.id.red_packet_select_txt);
        redPacketArrow = (ImageView) findView(R.id.red_packet_select_img);
        virtualAmountView = (TextView) findView(R.id.virtual_amount);
        paymentText = (TextView) findView(R.id.payment_txt);
        countDownView = (TextView) findView(R.id.count_down);
        bankListView = (ListView) findView(R.id.bank_list);
        bankListView.setOnItemClickListener(this);

        confirmButton = (Button) findView(R.id.confirm);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(this);

        paymentText.setVisibility(View.VISIBLE);

    }

    /**
     * Each tick formats countDown as HH:MM:SS and reposts itself one second later. It reposts even
     * while counting is false, so a pause freezes the display without stopping the ticks.
     */
    private Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            if (counting) {
                // Reaching zero leaves for the result page.
                if (countDown == 0) {
                    countDownView.setText("00:00:00");
//					到结果页
                    goToResultAndFinish();
                }
                // Example: 3725 seconds gives 1 hour, (62 % 60) = 2 minutes and 5 seconds, shown
                // as "01:02:05".
                int hours = countDown / 3600;
                int minutes = (countDown / 60) % 60;
                int seconds = countDown % 60;
                String timeStr = (hours < 10 ? "0" + hours : "" + hours)
                        + ":" + (minutes < 10 ? "0" + minutes : "" + minutes)
                        + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
                countDownView.setText(timeStr);
                countDown--;
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Used for every failure, cancel, timeout or unknown outcome; the result page is opened with
     * the sequence number.
     */
    private void goToResultAndFinish() {
        if (c() != null) {
            Intent intent = new Intent(c(), TopupResultActivity.class);
            // Clears the stored WX response so a later k() does not act on an old result.
            // preference is only assigned in k().
            preference.saveStringData("WXResp", "");
            intent.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", tradeInfo.seqNO);
            a(intent);
            c().finish();
        }
    }

    /**
     * Shared by PrepayTask, which shows it, and by k() and l(), which dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disabled to stop a second order; re-enabled on a missing app, an order error, a failed
        // prepay, or in k().
        bankListView.setEnabled(false);
        selectedBank = (BankInfo) parent.getItemAtPosition(position);
        if (selectedBank.type == OrderManager.PluginType.WX && !(wxApi.isWXAppInstalled())) {
            ToastUtils.show(c(), "您未安装微信，无法使用微信支付!", 5);
            bankListView.setEnabled(true);
        } else {
            final TaskProgressDialog dialog = new TaskProgressDialog(c());
            dialog.setMessage(a(R.string.common_msg_label_waitting));
            dialog.setCallback(new TaskProgressDialog.ProgressCallback() {
                @Override
                public void execute(TaskProgressDialog dialog) throws TKBException {
                    // Creates the order with the current coupon and the amount to pay. The
                    // server's orderAmount then replaces virtualAmount, and that value becomes
                    // total_fee in buildWxOrderXml.
                    orderInfo = orderManager.createOrder(tradeInfo.seqNO, selectedBank.type, goodsId, OrderManager.BusiCode.GJKCZ.getCode(), tradeInfo.tradeAmount, virtualAmount);
                    virtualAmount = orderInfo.orderAmount;
                }

                @Override
                public void onCancel(TaskProgressDialog dialog) {

                }

                @Override
                public void onResult(TaskProgressDialog dialog, Throwable error) {
                    if (error != null) {
                        ToastUtils.show(c(), error.getMessage());
                        bankListView.setEnabled(true);
                    } else {
                        // Only WX goes on to a prepay request; BOC and TRANSIT_CARD just record
                        // payType, and any other type does nothing.
                        switch (selectedBank.type) {
                            case BOC:
                                payType = OrderManager.PluginType.BOC;
                                break;
                            case WX:
                                payType = OrderManager.PluginType.WX;
                                new PrepayTask().execute();
                                break;
                            case TRANSIT_CARD:
                                payType = OrderManager.PluginType.TRANSIT_CARD;
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            // The back key cannot dismiss the dialog while the order is being created.
            dialog.setBackEnabled(Boolean.valueOf(false));
            dialog.show();
        }
    }

    /**
     * Uses orderInfo.orderId, so an order must already be created; the countdown is removed before
     * page 3 is shown.
     */
    public void finishTopup() {
        // finish 充值成功
        Bundle data = new Bundle();
        data.putString("com.sollanex.tkb.EXTRA_SEQ_NO", tradeInfo.seqNO);
        data.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT",tradeInfo.tradeAmount);
        data.putString("com.sollanex.tkb.EXTRA_ORDER_ID", orderInfo.orderId);
        data.putString("com.sollanex.tkb.EXTRA_BANK_ID", Integer.toString(selectedBank.type.getBankId()));
        data.putString("com.sollanex.tkb.EXTRA_CARD_NO", tradeInfo.cardNo);
        handler.removeCallbacks(countDownTask);
        ((GJKTopupActivity) c()).showPage(3, data);
    }

    /**
     * The BFB branch of k() treats -1 as a cancellation.
     */
    private int lastResult = -1;

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode,
                data);
        // Resumes the countdown that l() or m() may have stopped.
        counting = true;
        if (100 == resultCode) {
            // The earlier selection is kept so an oversized coupon can be rolled back.
            int tempGoodsAmount = this.goodsAmount;
            int tempGoodsId = this.goodsId;
            if (data == null) return;
            // An id of -1 means the user cleared the coupon: the full amount returns, the bank
            // list is shown and the label gives the count of available packets, e.g. "3" for three
            // entries.
            if (data.getIntExtra("id", -1) == -1) {
                this.goodsAmount = 0;
                this.goodsId = -1;
                virtualAmount = tradeInfo.tradeAmount;
                String strAmount = String.format(a(R.string.gjk_label_virtual_amount), "" + virtualAmount / 100.0f);
                Spannable sp_amount = new SpannableStringBuilder(strAmount);
                sp_amount.setSpan(new ForegroundColorSpan(Color.parseColor("#fd710f")), strAmount.indexOf(":") + 1, strAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Spanned sp = Html.fromHtml(String.format(amountFormat, "" + virtualAmount / 100.0f));
                virtualAmountView.setText(sp);

                paymentText.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                bankListView.setVisibility(View.VISIBLE);
                if (goodsList != null && goodsList.length() > 0) {
                    redPacketText.setText(String.format(a(R.string.gjk_label_red_packet_sum), "" + goodsList.length()));
                } else {
                    redPacketText.setText(R.string.gjk_label_red_packet_nothing);
                }
            } else {
                try {
                    this.goodsAmount = data.getIntExtra("amount", 0);
                    this.goodsId = data.getIntExtra("id", -1);
                    // A missing "text" extra throws a NullPointerException here, which the catch
                    // below swallows after goodsAmount and goodsId were already set.
                    if (data.getStringExtra("text").contains("优惠")) {
                        couponName = "优惠券";
                    } else {
                        couponName = "红包";
                    }
                    if (this.goodsAmount > 0 && this.goodsId != -1) {
                        virtualAmount = tradeInfo.tradeAmount - this.goodsAmount;
                        // Example: tradeAmount 3000 with a 5000 coupon gives -2000, so the earlier
                        // goods id and amount are restored and the display is left as it was.
                        if (virtualAmount < 0) {
                            this.goodsAmount = tempGoodsAmount;
                            this.goodsId = tempGoodsId;
                        } else {
                            if (virtualAmount == 0) {
                                paymentText.setVisibility(View.GONE);
                                confirmButton.setVisibility(View.VISIBLE);
                                bankListView.setVisibility(View.GONE);
                            } else {
                                paymentText.setVisibility(View.VISIBLE);
                                confirmButton.setVisibility(View.GONE);
                                bankListView.setVisibility(View.VISIBLE);
                            }
                            redPacketText.setText(String.format(a(R.string.gjk_label_red_packet_txt), this.goodsAmount / 100.0f + "元" + couponName));
                            String strAmount = String.format(a(R.string.gjk_label_virtual_amount), "" + virtualAmount / 100.0f);
                            Spannable sp_amount = new SpannableStringBuilder(strAmount);
                            sp_amount.setSpan(new ForegroundColorSpan(Color.parseColor("#fd710f")), strAmount.indexOf(":") + 1, strAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            Spanned sp = Html.fromHtml(String.format(amountFormat, "" + virtualAmount / 100.0f));
                            virtualAmountView.setText(sp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (payType == OrderManager.PluginType.BFB || payType == OrderManager.PluginType.ZFB) {

        } else if (payType == OrderManager.PluginType.CCB || requestCode == 1007 || resultCode == 1007) {
            checkPayResult();
        } else {
            // No data on a payment return counts as failure and leads to the result page.
            if (data == null && requestCode != 100) {
                ToastUtils.showResId(c(), R.string.pay_error_fail);
                goToResultAndFinish();
            } else if (data != null) {
                // "success" goes to page 3 with the order and bank ids, "fail" and "cancel" go to
                // the result page with a toast, and other values do nothing.
                if (null != data.getExtras() && data.getExtras().containsKey("pay_result")) {
                    String ret = data.getExtras().getString("pay_result");
                    if ("success".equals(ret)) {
                        Bundle extras = new Bundle();
                        extras.putString("com.sollanex.tkb.EXTRA_SEQ_NO", tradeInfo.seqNO);
                        extras.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT", tradeInfo.tradeAmount);
                        extras.putString("com.sollanex.tkb.EXTRA_ORDER_ID", orderInfo.orderId);
                        extras.putString("com.sollanex.tkb.EXTRA_BANK_ID", Integer.toString(selectedBank.type.getBankId()));
                        extras.putString("com.sollanex.tkb.EXTRA_CARD_NO", tradeInfo.cardNo);
                        counting = false;
                        ((GJKTopupActivity) c()).showPage(3, extras);
                    } else if ("fail".equals(ret)) {
                        ToastUtils.showResId(c(), R.string.pay_error_fail);
                        goToResultAndFinish();
                    } else if ("cancel".equals(ret)) {
                        goToResultAndFinish();
                        ToastUtils.showResId(c(), R.string.pay_error_cancel);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // 电子券直接调过充值平台的消费申请
                if (virtualAmount == 0) {
                    final TaskProgressDialog dialog = new TaskProgressDialog(c());
                    dialog.setMessage(a(R.string.common_msg_label_waitting));
                    dialog.setCallback(new TaskProgressDialog.ProgressCallback() {
                        @Override
                        public void execute(TaskProgressDialog dialog) throws NetworkException{
                            orderManager.submitPayment(tradeInfo.seqNO, tradeInfo.tradeAmount, goodsId, OrderManager.BusiCode.GJKCZ.getCode());
                        }

                        @Override
                        public void onCancel(TaskProgressDialog dialog) {

                        }

                        @Override
                        public void onResult(TaskProgressDialog dialog, Throwable error) {
                            if (error != null) {
                                ToastUtils.show(c(), error.getMessage());
                            } else {
                                Bundle data = new Bundle();
                                data.putString("com.sollanex.tkb.EXTRA_SEQ_NO", tradeInfo.seqNO);
                                data.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT", tradeInfo.tradeAmount);
                                data.putString("com.sollanex.tkb.EXTRA_CARD_NO", tradeInfo.cardNo);
                                ((GJKTopupActivity) c()).showPage(3, data);
                            }

                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    /**
     * WeChat API handle, created in initViews with the app id; used for the install check and to
     * send payReq.
     */
    IWXAPI wxApi;
    /**
     * Parsed reply of the unified-order call; buildPayRequest reads "prepay_id" from it.
     */
    Map<String, String> prepayResult;
    private String wxOrderUrl;
    private String wxOrderBody;
    /**
     * Raw reply body, decoded with the platform default charset before parsing.
     */
    private byte[] wxResponse;
    private UserPreference preference;
    /**
     * Reused for each payment; buildPayRequest overwrites every field before sendPayRequest.
     */
    PayReq payReq;

    /**
     * Shows a progress dialog, posts the order XML off the UI thread, then signs and sends the pay
     * request on the UI thread.
     */
    private class PrepayTask extends AsyncTask<Void, Void, Map<String, String>> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(c(), a(R.string.wx_app_tip), a(R.string.wx_getting_prepayid));

        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            applyPrepay(result);
        }

        protected void applyPrepay(Map<String, String> result) {
            // A result that arrives while counting is false is dropped, so no payment starts after
            // l() or m().
            if (counting) {
                if (result != null) {
                    prepayResult = result;
                    buildPayRequest();
                    // On success the progress dialog stays up; k() or l() dismisses it later.
                    sendPayRequest();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (c() != null) {
                        ToastUtils.show(c(), c().getString(R.string.common_toast_error_consume_getorder_error));
                    }
                    bankListView.setEnabled(true);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {

            // A single worker runs the HTTP post so future.get can put a 20-second limit on it.
            ExecutorService executor = Executors.newFixedThreadPool(1);

            try {
                wxOrderUrl = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
                wxOrderBody = buildWxOrderXml();
                Future<byte[]> future = executor.submit(new Callable<byte[]>() {

                    @Override
                    public byte[] call() {
                        return WxPayUtils.postXml(wxOrderUrl, wxOrderBody);
                    }
                });
                // A timeout, an execution error or an interrupt is caught below, so the task
                // returns null. shutdown in finally does not interrupt a post still running.
                wxResponse = future.get(20, TimeUnit.SECONDS);
                if (wxResponse != null) {
                    String rsp = new String(wxResponse);
                    Log.e("orion", rsp);
                    // WxPayUtils.parsePrepay turns the XML reply into the key/value map used by
                    // buildPayRequest.
                    return WxPayUtils.parsePrepay(rsp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                executor.shutdown();
            }

            return null;
        }
    }

    /**
     * Builds the signed unified-order XML for the current trade; any exception returns null.
     */
    private String buildWxOrderXml() {
        StringBuffer sb = new StringBuffer();
        String url;
        String nonceStr;
        try {
            // The configured notify URL is used only for a test config that defines one; otherwise
            // a fixed server URL is used.
            if (TkbApplication.config != null && TkbApplication.config.isTest && TkbApplication.config.WXnotify_url != null) {
                url = TkbApplication.config.getWXnotify_url();
            } else {
                url = "http://203.0.113.10:8077/PAYNOTICE/payNotify";
            }

            nonceStr = WxPayUtils.createNonceStr();

            sb.append("</xml>");
            // Parameters are added in ascending key order, and the signature is computed before
            // "sign" itself is added.
            List<BasicNameValuePair> paras = new LinkedList<BasicNameValuePair>();
            paras.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
            String bus_desc = tradeInfo.name;
            paras.add(new BasicNameValuePair("body", c().getString(R.string.item_gjkcz) + (bus_desc == null ? "" : "-" + bus_desc)));
            paras.add(new BasicNameValuePair("limit_pay", "no_credit"));
            paras.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));

            paras.add(new BasicNameValuePair("nonce_str", nonceStr));
            paras.add(new BasicNameValuePair("notify_url", url));
            // The trade sequence number is the merchant order number, and total_fee is
            // virtualAmount in hundredths, e.g. 4500.
            paras.add(new BasicNameValuePair("out_trade_no", tradeInfo.seqNO));
            paras.add(new BasicNameValuePair("spbill_create_ip", "127.0.0.1"));
            paras.add(new BasicNameValuePair("total_fee", virtualAmount + ""));
            paras.add(new BasicNameValuePair("trade_type", "APP"));
            String sign = WxPayUtils.createSign(paras);
            paras.add(new BasicNameValuePair("sign", sign));
            String paramXml = WxPayUtils.toXml(paras);
            // Encodes with the platform default charset, then reads those bytes back as
            // ISO-8859-1, so each byte becomes one char.
            return new String(paramXml.getBytes(), "ISO8859-1");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills payReq from the prepay reply with a new nonce and timestamp, then signs the six fields
     * in ascending key order; a reply without "prepay_id" leaves prepayId null.
     */
    private void buildPayRequest() {
        payReq.appId = "YOUR_WX_APP_ID";
        payReq.partnerId = "YOUR_WX_MCH_ID";
        payReq.prepayId = prepayResult.get("prepay_id");
        payReq.packageValue = "Sign=WXPay";
        payReq.nonceStr = WxPayUtils.createNonceStr();
        payReq.timeStamp = String.valueOf(WxPayUtils.createTimeStamp());
        List<BasicNameValuePair> paras = new LinkedList<BasicNameValuePair>();
        paras.add(new BasicNameValuePair("appid", payReq.appId));
        paras.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
        paras.add(new BasicNameValuePair("package", payReq.packageValue));
        paras.add(new BasicNameValuePair("partnerid", payReq.partnerId));
        paras.add(new BasicNameValuePair("prepayid", payReq.prepayId));
        paras.add(new BasicNameValuePair("timestamp", payReq.timeStamp));
        payReq.sign = WxPayUtils.createPaySign(paras);
    }

    private void sendPayRequest() {
        // Registers the app id before sending; the outcome is read in k() from the "WXResp"
        // preference.
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(payReq);
    }

    @Override
    public void l() {
        super.l();
        // Stops the countdown and drops pending prepay results, and closes any prepay dialog.
        counting = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void m() {
        super.m();
        // Stops the countdown and drops pending prepay results.
        counting = false;
    }

    @Override
    public void o() {
        super.o();
        // Removes pending countdown ticks so none run after this point.
        handler.removeCallbacks(countDownTask);
    }

    @Override
    public void k() {
        super.k();
        // Re-enables the bank list, creates the preference used by goToResultAndFinish, resumes
        // counting, then reads the outcome for payType.
        bankListView.setEnabled(true);

        preference = new UserPreference(c());

        counting = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (null != payType) {
            if (payType == OrderManager.PluginType.WX) {
                // -10 stands for no stored response. 0 means success, -1 an app or login error and
                // -2 a cancel. Other numbers do nothing, and a non-numeric value makes
                // Integer.parseInt throw.
                String result = preference.getStringData("WXResp", "-10");
                if (result != null && result.trim().length() != 0) {
                    int ret = Integer.parseInt(result);
                    if (ret != -10) {
                        if (ret == 0) {
                            if (null != activity) {
                                activity.onPaySuccess();
                            }
                            notifyPaySuccess();
                        } else if (ret == -1) {
                            Toast.makeText(c(), "请检查手机是否安装微信且已经成功登录!", Toast.LENGTH_SHORT).show();
                            goToResultAndFinish();
                        } else if (ret == -2) {
                            Toast.makeText(c(), "已取消", Toast.LENGTH_SHORT).show();
                            goToResultAndFinish();
                        }
                    } else {
                        // No stored response, or a blank value, sends the user to the result page.
                        goToResultAndFinish();
                    }

                } else {
                    goToResultAndFinish();
                }

            } else if (payType == OrderManager.PluginType.BFB) {
                // A BFB payment counts as cancelled while lastResult is still -1.
                if (lastResult == -1) {
                    ToastUtils.show(c(), "已取消");
                    goToResultAndFinish();
                }
            }
        }
    }

    /**
     * Asks the server for the pay flag of this trade and bank, then acts on bankPayStatus in
     * onResult; an error shows a toast and opens the result page.
     */
    private void checkPayResult() {
        final TaskProgressDialog dialog = new TaskProgressDialog(c());

        dialog.setMessage(a(R.string.common_msg_label_waitting));
        dialog.setCallback(new TaskProgressDialog.ProgressCallback() {

            @Override
            public void execute(TaskProgressDialog dialog) throws NetworkException{
                bankPayStatus = orderManager.queryPayFlag(tradeInfo.seqNO,
                        Integer.toString(selectedBank.type.getBankId()));

            }

            @Override
            public void onCancel(TaskProgressDialog dialog) {
            }

            @Override
            public void onResult(TaskProgressDialog dialog, Throwable error) {
                if (error != null) {
                    ToastUtils.show(c(), error.getMessage());
                    goToResultAndFinish();
                    return;
                }
                if ("0".equals(bankPayStatus)) {
                    notifyPaySuccess();
                } else if ("1".equals(bankPayStatus)) {
                    goToResultAndFinish();
                }

            }
        });
        dialog.show();
        dialog.dismiss();
    }

    /**
     * Handles what == 1 carrying a result string: PayResult parses it and its status decides
     * between notifyPaySuccess and the result page.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((String) msg.obj);

                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        notifyPaySuccess();
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(c(), "支付结果确认中", Toast.LENGTH_SHORT).show();
                            goToResultAndFinish();
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(c(), "支付取消", Toast.LENGTH_SHORT).show();
                            goToResultAndFinish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


}
