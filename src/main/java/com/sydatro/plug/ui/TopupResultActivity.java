/*
 * Shows the result page for one top-up order, identified by a sequence number from the launching
 * intent. initViews opens a blocking progress dialog whose callback is this activity: execute
 * fetches the TradeDetail, and onResult renders either the status, detail rows, payment countdown
 * and action buttons, or a failure page with a retry. The action buttons lead to continueTopup,
 * which opens the next payment or top-up screen or the dialer, or to submitOrderAction, which
 * cancels or confirms the order and then reloads through the same loadingDialog. Orders in UNTOPUP
 * status are tracked in the shared TkbApplication.tradeInfos map. Leaving the page posts a JSON
 * summary to sendHandler before it finishes.
 */
package com.sydatro.plug.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.manager.GjkczManager;
import com.sydatro.plug.manager.OrderManager;
import com.sydatro.plug.manager.OrderManager.BusiCode;
import com.sydatro.plug.manager.OrderManager.TradeStatus;
import com.sydatro.plug.model.TradeDetail;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.ui.dialog.TaskProgressDialog;
import com.sydatro.plug.utils.ToastUtils;
import com.sydatro.plug.view.MessageDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the progress dialog callback itself, so execute and onResult share the
 * loaded order through the tradeDetail field rather than through a return value.
 */
public class TopupResultActivity extends BaseActivity implements
        TaskProgressDialog.ProgressCallback {

    private TextView titleText;
    private ImageView barIcon;
    private OrderManager orderManager;
    private GjkczManager noticeManager;

    /**
     * Sequence number of the order shown. It is set from the launch intent, replaced by
     * onActivityResult, and used as the key for every server call made here.
     */
    private String seqNo;
    /**
     * Filled by execute and read by onResult, continueTopup and sendResultAndFinish. It stays null
     * until the first load finishes; sendResultAndFinish checks for that, but onResult's success
     * path does not.
     */
    private TradeDetail tradeDetail;

    private TextView statusText;
    /**
     * Rebuilt from getNormalItems on every render. It also receives the countdown row when the
     * special list is empty.
     */
    private TableLayout normalTable;

    /**
     * Rebuilt from getSpecialItems on every render, and preferred for the countdown row whenever
     * it has items.
     */
    private TableLayout specialTable;
    /**
     * The single dialog behind every reload of the detail: the first load, a tap on the failure
     * page, the end of a cancel or refund, and the countdown reaching zero.
     */
    private TaskProgressDialog loadingDialog;
    private String bankId;
    private String orderId;
    private Button nextButton;
    private View failurePage;
    private ScrollView resultScroll;
    private TextView failureText;
    private TextView refreshView;
    private ImageView defaultImage;
    private View divider;
    private String payMethod;
    /**
     * Read from the launch intent, with -1 when missing. Only the value 0 makes a SUCCESS result
     * show the disconnect dialog.
     */
    private int devLabel=-1;
    /**
     * True when onResult has already set a custom status text that must not be replaced by the
     * status' own text. execute resets it before each load.
     */
    private boolean payPending=false;
    private TextView countdownView;
    /**
     * Seconds left on the payment timeout, parsed from pay_time_out. The countdown task shows this
     * value and decrements it once per second.
     */
    private int countdownSeconds =0;
    /**
     * Created with the activity on the main thread, so the countdown task runs there and can
     * update views.
     */
    private Handler handler =new Handler();
    /**
     * Read from the launch intent. The notice manager is built only when it is 0, and a missing
     * extra reads as -1.
     */
    private int exceptionCode=0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_topup_result;
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        titleText = (TextView) findViewById(R.id.bar_title);
        barIcon =(ImageView)findViewById(R.id.bar_icon);
        titleText.setText(R.string.common_trading_particulars);
        seqNo = getIntent().getStringExtra("com.sollanex.tkb.EXTRA_SEQ_NO");
        devLabel=getIntent().getIntExtra("com.sollanex.tkb.EXTRA_DEV_LABLE",-1);
        exceptionCode=getIntent().getIntExtra("com.sollanex.tkb.EXTRA_EXCEPTION",-1);
        // With no sequence number nothing can be loaded, so the page closes. Execution still
        // continues after finish, so the bar icon listener below is attached either way.
        if (TextUtils.isEmpty(seqNo)) {
            //参数丢失
            finish();
        } else {
            resultScroll = (ScrollView) findViewById(R.id.result);
            failurePage = findViewById(R.id.top_up_results_failure_page);
            // Must come after the failurePage lookup, because initFailureViews attaches a click
            // listener to it.
            initFailureViews();
            orderManager = new OrderManager(this);
            statusText = (TextView) findViewById(R.id.status);
            normalTable = (TableLayout) findViewById(R.id.normal);
            specialTable = (TableLayout) findViewById(R.id.special);
            divider = findViewById(R.id.line);
            bankId = getIntent().getStringExtra("com.sollanex.tkb.EXTRA_BANK_ID");
            orderId = getIntent().getStringExtra("com.sollanex.tkb.EXTRA_ORDER_ID");
            nextButton = (Button) findViewById(R.id.next);

            // Shown at once to start the first load; it is set not cancelable and with back
            // disabled. Because the activity is its callback, execute fills tradeDetail and
            // onResult renders it.
            loadingDialog = new TaskProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.common_msg_label_waitting));
            loadingDialog.setTitle(R.string.common_msg_label_waitting);
            loadingDialog.setCallback(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setBackEnabled(false);
            loadingDialog.show();
        }

        // The bar icon reports the result and closes the page, the same as the back key in
        // onKeyDown.
        barIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultAndFinish();
            }
        });
    }

    private void initFailureViews() {
        defaultImage = (ImageView) findViewById(R.id.image_default);
        defaultImage.setImageResource(R.mipmap.network_failure);
        failureText = (TextView) findViewById(R.id.failure_text);
        failureText.setText(getString(R.string.common_toast_trading_results));
        refreshView = (TextView) findViewById(R.id.failure_refresh);
        // Tapping the failure page or its refresh text reshows loadingDialog, which repeats the
        // load with the same seqNo.
        failurePage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }
        });
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }
        });
    }

    @Override
    public void onResult(TaskProgressDialog dialog, Throwable error) {
        // On a failed load the message is toasted and only the failure page stays visible.
        // refreshView is hidden as well, which leaves the page itself as the retry target.
        if (error != null) {
            ToastUtils.show(this,error.getMessage());
            resultScroll.setVisibility(View.GONE);
            refreshView.setVisibility(View.GONE);
            failurePage.setVisibility(View.VISIBLE);
        } else {
            // This success path reads tradeDetail without a null check, so it depends on execute
            // having assigned it.
            resultScroll.setVisibility(View.VISIBLE);
            failurePage.setVisibility(View.GONE);
            refreshView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            // The divider is hidden first and shown again only for the GJKCZ business code, so a
            // reload with another code does not keep it visible.
            if(tradeDetail.busiCode==BusiCode.GJKCZ){
                divider.setVisibility(View.VISIBLE);
            }
            // 未充值的订单记入集合，其余状态从集合中移除
            if(tradeDetail.tradeStatus == TradeStatus.UNTOPUP){
                // The shared map is created on first use. An entry is added only when the order
                // has a sequence number and is not tracked yet, so a reload never replaces an
                // existing entry.
                if(TkbApplication.tradeInfos==null){
                    TkbApplication.tradeInfos=new HashMap<String, TradeInfo>();
                }
                if(TkbApplication.tradeInfos.get(tradeDetail.seq_NO)==null && tradeDetail.seq_NO!=null){
                    // The tracked entry takes amount, whereas continueTopup passes sale_amount on
                    // to the next screen.
                    TradeInfo tradeInfo=new TradeInfo();
                    tradeInfo.seqNO=tradeDetail.seq_NO;
                    tradeInfo.cardNo=tradeDetail.card_NO;
                    tradeInfo.tradeAmount=tradeDetail.amount;
                    TkbApplication.tradeInfos.put(tradeDetail.seq_NO, tradeInfo);
                }
            }else{
                // Removal is skipped when the order has no sequence number or the map is missing
                // or empty. Removing a key that is not present changes nothing.
                if(tradeDetail.seq_NO!=null){
                    if(TkbApplication.tradeInfos!=null && TkbApplication.tradeInfos.size()>0){
                        TkbApplication.tradeInfos.remove(tradeDetail.seq_NO);
                    }
                }
            }

            //过滤轮询状态和异常关闭
            if(tradeDetail.tradeStatus != TradeStatus.TOPUP_AGAIN || tradeDetail.tradeStatus == TradeStatus.TOPUP_AGAIN_2){
                // Every status other than TOPUP_AGAIN passes the condition above, TOPUP_AGAIN_2
                // included. A manager is then built only when exceptionCode is 0, so a launch
                // without that extra (read as -1) never builds one.
                if(exceptionCode==0)
                    noticeManager=new GjkczManager(this,bluetoothHelper);
            }

            // The icon stays null for statuses that have no branch below and for UNTOPUP outside
            // GJKCZ; a null top drawable shows no icon.
            Drawable statusIcon = null;

            if (tradeDetail.tradeStatus == TradeStatus.SUCCESS) {
                // Only launches that passed device label 0 get the disconnect dialog.
                if (devLabel==0){
                    showDisconnectDialog(getString(R.string.gjk_bluetooth_toast_disconnect_msg),10);
                }
                //充值成功
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_succ);
                statusText.setTextColor(getResources().getColor(R.color.succcol));
                statusText.setText(R.string.label_trade_success);
                if(tradeDetail.seq_NO!=null){
                    // This repeats the removal already done above for every status other than
                    // UNTOPUP.
                    if(TkbApplication.tradeInfos!=null && TkbApplication.tradeInfos.size()>0){
                        TkbApplication.tradeInfos.remove(tradeDetail.seq_NO);
                    }
                }
            } else if (tradeDetail.tradeStatus == TradeStatus.FAIL) {
                statusIcon = getResources()
                        .getDrawable(R.mipmap.icon_status_fail);
                statusText.setTextColor(getResources().getColor(R.color.failcol));
            } else if (tradeDetail.tradeStatus == TradeStatus.PROGRESSING) {
                //待确认
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_succ);
                statusText.setTextColor(getResources().getColor(R.color.succcol));
                // A PROGRESSING GJKCZ order keeps the status' own text. Any other business code
                // gets the pay-success text, and payPending stops it from being replaced below.
                if (tradeDetail.busiCode.equals(BusiCode.GJKCZ)){
                    payPending=false;
                }else {
                    payPending = true;
                    statusText.setText(R.string.label_trade_pay_success);
                }
            } else if (tradeDetail.tradeStatus == TradeStatus.CANCELED) {
                //交易失败 已取消
                statusIcon = getResources().getDrawable(
                        R.mipmap.icon_status_cancel);
                statusText.setTextColor(getResources().getColor(R.color.cancelcol));
            } else if (tradeDetail.tradeStatus == TradeStatus.WAIT) {
                statusIcon = getResources().getDrawable(
                        R.mipmap.icon_status_waitpay);
                statusText.setTextColor(getResources().getColor(R.color.waitpaycol));
                //待付款
            } else if (tradeDetail.tradeStatus == TradeStatus.UNTOPUP) {
                // Outside GJKCZ this branch sets nothing, so the icon stays null and the status'
                // own text is used.
                if (tradeDetail.busiCode.equals(BusiCode.GJKCZ)) {
                    statusText.setText(R.string.label_swiping_card);
                    //已付款  未充值
                    payPending=true;
                    statusIcon = getResources().getDrawable(
                            R.mipmap.icon_status_waitchar);
                    statusText.setTextColor(getResources().getColor(R.color.waitcharcol));
                }
            } else if (tradeDetail.tradeStatus == TradeStatus.PAY_SUCCESS) {
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_succ);
                statusText.setTextColor(getResources().getColor(R.color.succcol));
            } else if (tradeDetail.tradeStatus == TradeStatus.TOPUP_AGAIN) {
                //交易失败 请重新充值
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_fail);
                statusText.setTextColor(getResources().getColor(R.color.failcol));
            }else if (tradeDetail.tradeStatus == TradeStatus.TOPUP_AGAIN_2) {
                //交易失败 请重新充值
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_fail);
                statusText.setTextColor(getResources().getColor(R.color.failcol));
            }else if (tradeDetail.tradeStatus == TradeStatus.REFUND_FAILED) {
                //退款失败
                payPending=false;
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_fail);
                statusText.setTextColor(getResources().getColor(R.color.failcol));
            }else if (tradeDetail.tradeStatus == TradeStatus.REFUND_OF) {
                //已退款
                payPending=false;
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_fail);
                statusText.setTextColor(getResources().getColor(R.color.failcol));
            }else if (tradeDetail.tradeStatus == TradeStatus.REFUND_SUCCESS) {
                payPending=false;
                statusIcon = getResources().getDrawable(R.mipmap.icon_status_succ);
                statusText.setTextColor(getResources().getColor(R.color.succcol));
            }else {
                statusIcon = null;
            }
            // Example: an UNTOPUP GJKCZ order set payPending to true above, so the swiping-card
            // text stays. A FAIL order left it false, so its text comes from
            // tradeStatus.getText().
            if (!payPending){
                statusText.setText(tradeDetail.tradeStatus.getText());
            }
            statusText.setCompoundDrawablesWithIntrinsicBounds(null, statusIcon, null, null);

            LayoutInflater inflater = LayoutInflater.from(this);

            // Both tables are cleared before filling, so a reload does not append duplicate rows.
            normalTable.removeAllViews();
            // Each entry holds the key at index 0 and the value at index 1, and both are rendered
            // as HTML.
            for (String[] entry : tradeDetail.getNormalItems()) {
                TableRow row = (TableRow) inflater.inflate(R.layout.item_topup_record, null);
                TextView keyText = (TextView) row.findViewById(R.id.key);
                keyText.setText(Html.fromHtml(entry[0]));
                TextView valueText = (TextView) row.findViewById(R.id.value);
                valueText.setText(Html.fromHtml(entry[1]));
                // The value of the row keyed by the payment-method label is kept in payMethod.
                if (entry[0].equals("支付方式")) {
                    payMethod = entry[1];
                }
                normalTable.addView(row);
            }

            specialTable.removeAllViews();
            for (String[] entry : tradeDetail.getSpecialItems()) {
                TableRow row = (TableRow) inflater.inflate(R.layout.item_topup_record, null);
                TextView keyText = (TextView) row.findViewById(R.id.key);
                keyText.setText(Html.fromHtml(entry[0]));
                TextView valueText = (TextView) row.findViewById(R.id.value);
                valueText.setText(Html.fromHtml(entry[1]));
                specialTable.addView(row);
            }
            // A missing, empty or non-numeric pay_time_out gives 0, which keeps the countdown row
            // off the page.
            if (tradeDetail.pay_time_out != null&&tradeDetail.pay_time_out.length()>0) {
                try {
                    countdownSeconds= Integer.parseInt(tradeDetail.pay_time_out);
                } catch (Exception e) {
                    countdownSeconds =0;
                }
            }else {
                countdownSeconds =0;
            }
            // The countdown row is always built and countdownView is always bound, but the row is
            // only added, and the countdown only started, when seconds remain.
            TableRow row = (TableRow) inflater.inflate(R.layout.item_topup_record, null);
            TextView keyText = (TextView) row.findViewById(R.id.key);
            keyText.setText("订单取消剩余时间");
            countdownView = (TextView) row.findViewById(R.id.value);
            countdownView.setTextColor(Color.parseColor("#fe4200"));
            if(countdownSeconds >0) {
                // A delay of 0 runs the first tick on the next pass of the main loop, so the time
                // shows immediately. The row goes into the special table when that table has
                // items, and after the normal rows otherwise.
                handler.postDelayed(countdownTask, 0);
                if (tradeDetail.getSpecialItems().length>0){
                    specialTable.addView(row);
                }else {
                    normalTable.addView(row);
                }

            }

            // Every render starts with the next button shown and the refund button hidden; only
            // the statuses below change that.
            nextButton.setVisibility(View.VISIBLE);
			Button refundBtn=(Button) findViewById(R.id.refund);
			refundBtn.setVisibility(View.GONE);
            switch (tradeDetail.tradeStatus) {
                case WAIT:
                    //待付款
                    nextButton.setText(R.string.continue_tou_up);
                    nextButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            continueTopup();
                        }
                    });
                    refundBtn.setVisibility(View.VISIBLE);
                    refundBtn.setText("取消订单");
                    refundBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Action code 1 makes submitOrderAction cancel the trade.
                            showConfirm(getString(R.string.label_cancel_log),"1");
                        }
                    });
                    break;

                case UNTOPUP:
                    //已付款  未充值
                    nextButton.setText(R.string.continue_tou_up);
                    nextButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            continueTopup();
                        }
                    });
                    refundBtn.setVisibility(View.VISIBLE);
                    refundBtn.setText(R.string.label_refund);
                    refundBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Action code 2 makes submitOrderAction call confirmOrder.
                            showConfirm(getString(R.string.label_refund_log),"2");
                        }
                    });
                    break;

                case PROGRESSING:
                    //待确认
                    nextButton.setText(R.string.label_call_service);
                    // For PROGRESSING, continueTopup opens the dialer with the service_phone
                    // string and closes this page.
                    nextButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            continueTopup();
                        }
                    });
                    break;
                case TOPUP_AGAIN:
                    //交易失败 请重新充值
                    nextButton.setText(R.string.label_trade_topup_again);
                    nextButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            continueTopup();
                        }
                    });
                    break;
                case TOPUP_AGAIN_2:
                    //交易失败 请重新充值
                    nextButton.setText(R.string.continue_tou_up);
                    nextButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            continueTopup();
                        }
                    });
                    refundBtn.setVisibility(View.VISIBLE);
                    refundBtn.setText(R.string.label_refund);
                    refundBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirm(getString(R.string.label_refund_log),"2");
                        }
                    });
                    break;
                case REFUND_FAILED:
                    //退款失败
                    nextButton.setText(R.string.label_call_service);
                    // A refund failure dials a number fixed in the code rather than the
                    // service_phone string used for PROGRESSING, and this page stays open.
                    nextButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent call = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:400-555-0100"));
                            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(call);
                        }
                    });
                    break;
                case REFUND_SUCCESS:
                case REFUND_OF:
                    //已退款
                case SUCCESS:
                    //成功
                case CANCELED:
                //已取消
                case FAIL:
                default:
                    // Final statuses, and any status not listed, hide the next button, so
                    // continueTopup's default branch is never reached from here.
                    nextButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Asks before an order action. Only the positive button runs submitOrderAction, and both
     * buttons dismiss the dialog.
     */
    private void showConfirm(String msg, final String action) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.label_system_log_title));
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.label_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrderAction(action);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.label_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The screen to open depends on the current status. WAIT reopens payment as page 2 with the
     * full trade data. UNTOPUP, TOPUP_AGAIN and TOPUP_AGAIN_2 reopen the card top-up as page 3.
     * PROGRESSING opens the service phone dialer. No screen here continues a non-GJKCZ business
     * code, so its result goes to the host and the page closes, as back does.
     */
    void continueTopup() {

        switch (tradeDetail.tradeStatus) {
            //待付款
            case WAIT:
                // Only GJKCZ has a next screen. It gets page id 2 and the whole order as a
                // parcelable TradeInfo, whose amount is sale_amount.
                Intent intent = new Intent();
                switch (tradeDetail.busiCode) {
                    case GJKCZ:
                        intent.setClass(this, GJKTopupActivity.class);
                        intent.putExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 2);
                        TradeInfo tradeInfo = new TradeInfo();
                        tradeInfo.seqNO = seqNo;
                        tradeInfo.tradeAmount = tradeDetail.sale_amount;
                        tradeInfo.cardNo = tradeDetail.card_NO;
                        tradeInfo.name = tradeDetail.service_name;
                        tradeInfo.cityCode = tradeDetail.CITY_CODE;
                        tradeInfo.tradeStatus=tradeDetail.tradeStatus.getCode();
                        tradeInfo.cardPrintNo = tradeDetail.CARD_PRINT_NO;
                        Bundle budle = new Bundle();
                        // PAY_PLUG_IN_INFO must be non-null here, because toString() is called
                        // on it directly.
                        budle.putString("bankLists", tradeDetail.PAY_PLUG_IN_INFO.toString());
                        budle.putParcelable("com.sollanex.tkb.EXTRA_DATA", tradeInfo);
                        // Bonus, bank number and goods are added only when present, so the next
                        // screen can treat a missing extra as "not set".
                        budle.putString("com.sollanex.tkb.EXTRA_COUNT_DOWN",tradeDetail.time_out);
                        if (tradeDetail.bonus_use!=null){
                            budle.putString("com.sollanex.tkb.EXTRA_BONUS_USE",tradeDetail.bonus_use);
                        }
                        if (tradeDetail.bank_no!=null){
                            budle.putString("com.sollanex.tkb.EXTRA_BANK_NO",tradeDetail.bank_no);
                        }
                        if (tradeDetail.GOODS_INFO!=null){
                            budle.putString("goods", tradeDetail.GOODS_INFO.toString());
                        }
                        intent.putExtras(budle);
                        break;
                    default:
                        sendResultAndFinish();
                        return;
                }
                // Finishing after startActivity removes this page from the back stack, so back on
                // the next screen does not return here.
                startActivity(intent);
                finish();
                break;
            //已付款  未充值
            case UNTOPUP:
                // Page 3 gets only the sequence number, sale amount, card number and status code,
                // not the full TradeInfo.
                Intent intentPay = new Intent();
                switch (tradeDetail.busiCode) {
                    case GJKCZ:
                        intentPay.setClass(this, GJKTopupActivity.class);
                        intentPay.putExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 3);
                        Bundle budle = new Bundle();
                        budle.putString("com.sollanex.tkb.EXTRA_SEQ_NO",seqNo);
                        budle.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT",tradeDetail.sale_amount);
                        budle.putString("com.sollanex.tkb.EXTRA_CARD_NO",tradeDetail.card_NO);
                        budle.putInt("com.sollanex.tkb.EXTRA_TRADESTATUS",tradeDetail.tradeStatus.getCode());
                        intentPay.putExtras(budle);
                        break;
                    default:
                        sendResultAndFinish();
                        return;
                }
                // The sequence number is also put on the intent outside the business-code switch.
                intentPay.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
                startActivity(intentPay);
                finish();
                break;

            //待确认
            case PROGRESSING:
                Intent intentCall = new Intent();
                intentCall.setAction(Intent.ACTION_DIAL);
                // The number comes from the service_phone string. Finishing right after the dialer
                // opens leaves the dialer on top.
                intentCall.setData(Uri.parse("tel:"+getString(R.string.service_phone)));
                startActivity(intentCall);
                finish();
                break;

            //交易失败 请重新充值
            case TOPUP_AGAIN:
                // Same as UNTOPUP, but it also passes the transaction date and time.
                Intent intentTopUpAgain = new Intent();
                switch (tradeDetail.busiCode) {
                    case GJKCZ:
                        intentTopUpAgain.setClass(this, GJKTopupActivity.class);
                        intentTopUpAgain.putExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 3);
                        Bundle budle = new Bundle();
                        budle.putString("com.sollanex.tkb.EXTRA_SEQ_NO",seqNo);
                        budle.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT",tradeDetail.sale_amount);
                        budle.putString("com.sollanex.tkb.EXTRA_CARD_NO",tradeDetail.card_NO);
                        budle.putString("com.sollanex.tkb.EXTRA_DATE",tradeDetail.txnDate);
                        budle.putString("com.sollanex.tkb.EXTRA_TIME",tradeDetail.txnTime);
                        budle.putInt("com.sollanex.tkb.EXTRA_TRADESTATUS",tradeDetail.tradeStatus.getCode());
                        intentTopUpAgain.putExtras(budle);
                        break;
                    default:
                        sendResultAndFinish();
                        return;
                }
                intentTopUpAgain.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
                startActivity(intentTopUpAgain);
                finish();
                break;

            //交易失败 请重新充值
            case TOPUP_AGAIN_2:
                // The extras are identical to TOPUP_AGAIN; only the status code they carry
                // differs.
                Intent intentTopUpAgain2 = new Intent();
                switch (tradeDetail.busiCode) {
                    case GJKCZ:
                        intentTopUpAgain2.setClass(this, GJKTopupActivity.class);
                        intentTopUpAgain2.putExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 3);
                        Bundle budle = new Bundle();
                        budle.putString("com.sollanex.tkb.EXTRA_SEQ_NO",seqNo);
                        budle.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT",tradeDetail.sale_amount);
                        budle.putString("com.sollanex.tkb.EXTRA_CARD_NO",tradeDetail.card_NO);
                        budle.putString("com.sollanex.tkb.EXTRA_DATE",tradeDetail.txnDate);
                        budle.putString("com.sollanex.tkb.EXTRA_TIME",tradeDetail.txnTime);
                        budle.putInt("com.sollanex.tkb.EXTRA_TRADESTATUS",tradeDetail.tradeStatus.getCode());
                        intentTopUpAgain2.putExtras(budle);
                        break;
                    default:
                        sendResultAndFinish();
                        return;
                }
                intentTopUpAgain2.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
                startActivity(intentTopUpAgain2);
                finish();
                break;

            default:
                // Other statuses have no next step, so nothing happens.
                break;
        }
    }

    @Override
    public void execute(TaskProgressDialog progress) throws TKBException {
        String orderIdExtra = getIntent().getStringExtra("com.sollanex.tkb.EXTRA_ORDER_ID");
        String bankIdExtra = getIntent().getStringExtra("com.sollanex.tkb.EXTRA_BANK_ID");
        if (!TextUtils.isEmpty(orderIdExtra) && !TextUtils.isEmpty(bankIdExtra)) {
        }

        // Reset before each fetch, so a status text kept from an earlier render does not carry
        // over.
        payPending = false;
        // Loads with the current seqNo, which onActivityResult may have replaced. If
        // getTradeDetail throws, the assignment does not happen and tradeDetail keeps its previous
        // value.
        tradeDetail = orderManager.getTradeDetail(seqNo);
    }

    @Override
    public void onCancel(TaskProgressDialog progress) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On an OK result, takes seqNo, bankId and orderId from the returned intent, clears both
        // tables, and runs a new load with a fresh dialog rather than loadingDialog.
        if (resultCode == Activity.RESULT_OK) {
            normalTable.removeAllViews();
            specialTable.removeAllViews();
            seqNo = data.getStringExtra("com.sollanex.tkb.EXTRA_SEQ_NO");
            bankId = data.getStringExtra("com.sollanex.tkb.EXTRA_BANK_ID");
            orderId = data.getStringExtra("com.sollanex.tkb.EXTRA_ORDER_ID");

            TaskProgressDialog dialog = new TaskProgressDialog(this);
            dialog.setTitle(R.string.common_msg_label_waitting);
            dialog.setCallback(this);
            dialog.show();
        }
    }

    @Override
    protected boolean allowBackPress() {
        return false;
    }

    /**
     * Runs the cancel or confirm call under its own progress dialog. Action strings other than 1
     * and 2 send nothing.
     */
    private void submitOrderAction(final String action) {
        TaskProgressDialog dialog = new TaskProgressDialog(this);
        dialog.setMessage(getString(R.string.common_msg_label_waitting));
        dialog.setCallback(new TaskProgressDialog.ProgressCallback() {
            @Override
            public void execute(TaskProgressDialog progress) throws NetworkException {
                if (action.equals("1")) {
                    // 取消订单
                    orderManager.cancelTrade(seqNo);
                } else if (action.equals("2")) {
                    // 申请退款
                    orderManager.confirmOrder(seqNo);
                }
            }

            @Override
            public void onCancel(TaskProgressDialog progress) {

            }

            @Override
            public void onResult(TaskProgressDialog progress, Throwable error) {
                // Whether the call failed or not, the countdown is stopped and the detail is
                // reloaded through loadingDialog, so the page shows the server's current status.
                // The show is skipped while loadingDialog is already up.
                handler.removeCallbacks(countdownTask);
                if (error != null) {
                    ToastUtils.show(TopupResultActivity.this, error.getMessage());
                }
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Ticks once per second through handler. Example: 3725 seconds gives 3725/3600 = 1 hour,
     * 3725/60 = 62 and 62%60 = 2 minutes, and 3725%60 = 5 seconds, shown as 01:02:05; 3724 is then
     * shown one second later.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            // At zero it shows 00:00:00, stops rescheduling and reloads the detail, so the page
            // refetches the order once the time is up.
            if (countdownSeconds ==0){
                countdownView.setText("00:00:00");
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                handler.removeCallbacks(this);

            }else {
                int hh=countdownSeconds /3600;
                int mm=countdownSeconds /60%60;
                int ss=countdownSeconds %60;
                // Each part is zero-padded to two digits; hours above 99 simply print more digits.
                String countdownText = ""+(hh<10?"0"+hh:""+hh)+":"+(mm<10?"0"+mm:""+mm)+":"+(ss<10?"0"+ss:""+ss);
                countdownView.setText(countdownText);
                countdownSeconds--;
                handler.postDelayed(this,1000);
            }
        }
    };

    @Override
    protected void onStop() {
        cancelCountdown();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending tick, so the task cannot touch views or show the dialog after the
        // activity is destroyed.
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the result is posted before the page closes, the same path the
        // bar icon takes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendResultAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the order summary to sendHandler as a JSON string in Message.obj, then always
     * finishes. Nothing is posted when no handler is set or the detail has not loaded yet, for
     * example when back is pressed during the first load.
     */
    private void sendResultAndFinish(){
		/*返回值*/
        if (sendHandler!=null&&tradeDetail!=null) {
            JSONObject json=new JSONObject();
            try {
                json.put("TKB_ORDER_STATUS",tradeDetail.tradeStatus.getCode());
                // getText is a string resource id, resolved here to the localized message.
                json.put("TKB_ORDER_MESSAGE",getString(tradeDetail.tradeStatus.getText()));
                json.put("TKB_ORDER_AMOUNT",tradeDetail.amount);
                json.put("TKB_ORDER_NUM",tradeDetail.seq_NO);
                json.put("TKB_ORDER_CARD_NUM",tradeDetail.card_NO);
                UserPreference preference=new UserPreference(this);
                // The phone field is filled from the stored user id.
                json.put("TKB_ORDER_PHONE",preference.getUid());
                Message msg=new Message();
                msg.obj=json.toString();
                sendHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
