/*
 * Runs the card-reading step of a top-up. It shows an animated prompt for an NFC tap or a
 * Bluetooth reader, collects trade parameters from incoming bundles and hands a TradeInfo to
 * GjkczManager.readCardUid. Data arrives through onInitData either as trade parameters (a bundle
 * with a sequence number) or as a card event. Bluetooth card events start the trade at once. NFC
 * card events first pass a battery check and then open a BottomLoadingDialog whose callbacks run
 * the read in execute and route the outcome through onResult. Outcomes lead to TopupResultActivity
 * or to text shown through showMessage and messageHandler, while three runnables on one Handler
 * loop the card animation and show the activity's popup after a delay.
 */
package com.sydatro.plug.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.manager.GjkczManager;
import com.sydatro.plug.manager.OrderManager;
import com.sydatro.plug.model.BankOrderInfo;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.ui.dialog.BottomLoadingDialog;
import com.sydatro.plug.ui.dialog.SimpleLoadingDialog;
import com.sydatro.plug.utils.DigestUtils;

@SuppressLint("InlinedApi")
public class CardReadFragment2 extends BaseCardFragment2 implements View.OnClickListener, BottomLoadingDialog.LoadingCallback {

    /**
     * Loaded in initViews and replaced when the reader visuals change. refreshReaderView, k,
     * onClick and onCancelled call it without a null check, so they rely on initViews having run.
     */
    private Animation animation = null;
    /**
     * Built in onInitData only when the bundle carries both an order id and a bank id; execute
     * copies its bank number and order id into the TradeInfo.
     */
    private BankOrderInfo bankOrder;
    private GJKTopupActivity topupActivity;// 为使用方便
    private GjkczManager tradeManager;// 交易管理类
    /**
     * NFC tag from the card-event bundle; execute passes it to readCardUid, whereas startTrade
     * passes null.
     */
    private Tag cardTag;
    private int tradeAmount;
    private String cardNo;
    private String time;
    private String date;
    /**
     * Read in initViews with -1 as the fallback when the key is missing, and left at the int
     * default 0 if no bundle with a sequence number arrives there.
     */
    private int tradeStatus;
    private TextView topupRemindView;
    private BottomLoadingDialog passwordDialog;
    private TextView dialogMsgView;
    private ImageView cardImage;
    private ImageView cardImage1;
    private ImageView backgroundImage;
    private String seqNo;
    /**
     * Created in initViews. It handles what 0 (keep-still prompt, loadingDialog made
     * non-cancelable), 1 (dismiss loading, Bluetooth prompt) and 2 (dismiss loading, show the
     * error text). startTrade sends to it, so initViews must run before a Bluetooth card event.
     */
    private Handler messageHandler;
    /**
     * All three runnables are posted on this handler, so removing them here is enough to stop the
     * animation loop and the popup.
     */
    private Handler handler = new Handler();
    private LinearLayout contentLayout;
    private SimpleLoadingDialog loadingDialog;

    private TextView readerVersionView;
    /**
     * Last visibility passed to b. initViews uses it to schedule the popup when b ran before
     * contentLayout existed.
     */
    boolean visibleFlag;

    /**
     * Runs one pass of the animation and removes any pending stop before queuing a new one 1500 ms
     * later, so only one stop is ever waiting.
     */
    private Runnable startAnimRunnable = new Runnable() {

        @Override
        public void run() {
            cardImage.startAnimation(animation);
            handler.removeCallbacks(stopAnimRunnable);
            handler.postDelayed(stopAnimRunnable, 1500);
        }
    };

    /**
     * Resets the animation and restarts it 2000 ms later, so the loop runs 1.5 s on and 2 s off
     * (3.5 s per cycle) until o removes both runnables.
     */
    private Runnable stopAnimRunnable = new Runnable() {

        @Override
        public void run() {
            if (animation != null) {
                animation.reset();
                cardImage.clearAnimation();
                handler.removeCallbacks(startAnimRunnable);
                handler.postDelayed(startAnimRunnable, 2000);
            }
        }
    };

    /**
     * Set by onCancelled and cleared when the page becomes visible or an error is shown; a
     * pending delayedShowRunnable checks it so the popup does not appear after cancelling.
     */
    boolean cancelled = false;

    /**
     * Posted by initViews and b with a 1000 or 1500 ms delay; the cancelled check lets a cancel
     * that happens before it fires suppress the popup.
     */
    private Runnable delayedShowRunnable = new Runnable() {

        @Override
        public void run() {
            if (!cancelled) {
                topupActivity.showPopup(contentLayout, null);
            }
        }
    };

    private int deviceLabel;// 0为蓝牙1为NFC

    /**
     * Handles the battery state once and then unregisters itself. ACTION_BATTERY_CHANGED is
     * sticky, so registering delivers the current state immediately after an NFC card event.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Integer percentage: level 3 with scale 100 gives 3, and level 45 with scale 50
                // gives 90.
                int percent = level * 100 / scale;
                String msg = null;
                // Blocks the trade below 5% unless charging, and below 2% even while charging. For
                // example, 4% unplugged shows warn_5, 1% on charge shows warn_2, and 3% on charge
                // falls through to the next branch.
                if (percent < 5 && (status != BatteryManager.BATTERY_STATUS_CHARGING || percent < 2)) {
                    if (status != BatteryManager.BATTERY_STATUS_CHARGING) {
                        msg = a(R.string.gjk_label_battery_warn_5);
                    } else {
                        msg = a(R.string.gjk_label_battery_warn_2);
                    }
                    showMessage(msg);
                } else if (deviceLabel == 1 && !TkbApplication.debugMode) {
                    if ((loadingDialog != null) && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (passwordDialog != null && passwordDialog.isShowing()) {
                        passwordDialog.dismiss();
                    }
                    passwordDialog = new BottomLoadingDialog(c());
                    passwordDialog.setCancelable(false);
                    passwordDialog.setBackEnabled(false);
                    passwordDialog.setShouldShow(false);

                    msg = a(R.string.gjk_input_swiping_card_nomove);
                    passwordDialog.setMessage(msg);
                    passwordDialog.setCallback(CardReadFragment2.this);
                    passwordDialog.show();
                    showMessage(msg);
                } else if (deviceLabel == 0) {
                    startTrade();
                }
                // Runs after every branch, so a later battery change cannot reopen the dialog or
                // start a second trade.
                c().unregisterReceiver(batteryReceiver);
            }
        }
    };

    @Override
    protected void onInitData(Bundle bundle, BluetoothFacade bluetoothFacade) {
        try {
            if (bluetoothFacade != null && bluetoothFacade.isConnected()) {
                readerMode = 0;
            } else {
                readerMode = 1;
            }
            // Defaults to -1 when absent. That value matches neither the NFC branch nor the
            // Bluetooth branch below, so no read starts.
            deviceLabel = bundle.getInt("com.sollanex.tkb.EXTRA_DEV_LABLE", -1);
            if (bundle.containsKey("com.sollanex.tkb.EXTRA_SEQ_NO")) {
                if (readerMode == 1) {
                    showMessage(a(R.string.gjk_input_swiping_card_again));
                } else if (readerMode == 0) {
                    showMessage(a(R.string.gjk_bluetooth_input_swiping_card_again));
                }

                // The views exist only after initViews, so the refresh is skipped when data
                // arrives earlier.
                if (animation != null && backgroundImage != null && cardImage != null && cardImage1 != null) {
                    refreshReaderView();
                }

                tradeAmount = bundle.getInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT");
                seqNo = bundle.getString("com.sollanex.tkb.EXTRA_SEQ_NO");
                UserPreference preference = new UserPreference(c());
                // The sequence number is also persisted under mSeqNo.
                preference.saveStringData("mSeqNo", seqNo);
                cardNo = bundle.getString("com.sollanex.tkb.EXTRA_CARD_NO");
                // A bank order is recorded only when both ids are present; otherwise any earlier
                // bankOrder is kept.
                if (bundle.getString("com.sollanex.tkb.EXTRA_ORDER_ID") != null && bundle.getString("com.sollanex.tkb.EXTRA_BANK_ID") != null) {
                    OrderManager orderManager = new OrderManager(c());
                    bankOrder = new BankOrderInfo();
                    bankOrder.bank_NO = bundle.getString("com.sollanex.tkb.EXTRA_BANK_ID");
                    bankOrder.seqNo = seqNo;
                    bankOrder.order_ID = bundle.getString("com.sollanex.tkb.EXTRA_ORDER_ID");
                }

            } else {
                // 每次刷卡前清除上次的动画效果
                handler.removeCallbacks(stopAnimRunnable);
                handler.removeCallbacks(startAnimRunnable);
                if (cardImage != null) {
                    if (deviceLabel == 1) {
                        cardImage.clearAnimation();
                    }
                }
                // Stored before the battery check so that execute can hand it to readCardUid
                // later.
                cardTag = bundle.getParcelable(NfcAdapter.EXTRA_TAG);
                if (deviceLabel == 1) {
                    c().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } else if (deviceLabel == 0) {
                    startTrade();
                }
            }
            if (animation != null && backgroundImage != null && cardImage != null && cardImage1 != null) {
                // Goes through runOnUiThread so the view changes run on the UI thread whatever
                // thread delivers the data.
                c().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshReaderView();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCardReaderReady(BluetoothFacade bluetoothFacade) {
        if (bluetoothFacade != null && bluetoothFacade.isConnected()) {
            readerMode = 0;
        } else {
            readerMode = 1;
        }

        if (animation != null && backgroundImage != null && cardImage != null && cardImage1 != null) {
            refreshReaderView();
        }
    }

    @Override
    protected void onTradeFinished() {
        // The result screen opens only when a sequence number is known; finish on c() is called
        // either way.
        if (seqNo != null) {
            Intent result = new Intent(c(), TopupResultActivity.class);
            result.putExtra("com.sollanex.tkb.EXTRA_SHOW_BUTTON", true);
            result.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
            a(result);
        }
        c().finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gjk_topup4;
    }

    @Override
    protected void initViews() {
        // Assigned first because showMessage, called a few lines below, dereferences
        // topupActivity.
        topupActivity = (GJKTopupActivity) c();
        loadingDialog = new SimpleLoadingDialog(c());
        readerVersionView = (TextView) findView(R.id.reader_version);
        tradeManager = new GjkczManager(c(), topupActivity.getBluetoothFacade());

        findView(R.id.help).setOnClickListener(this);

        Bundle bundle = b();
        animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_translate2);
        cardImage = (ImageView) findView(R.id.card);
        cardImage1 = (ImageView) findView(R.id.card1);
        backgroundImage = (ImageView) findView(R.id.bg);
        dialogMsgView = (TextView) findView(R.id.tv_dialog_msg);
        showMessage(a(R.string.gjk_input_swiping_card_again));

        if (bundle != null) {
            cardNo = bundle.getString("com.sollanex.tkb.EXTRA_CARD_NO");
            // The prompt depends on readerMode together with TkbApplication.sessionState. The
            // Bluetooth prompt also requires the facade to be connected.
            if (readerMode == 1 && TkbApplication.sessionState == 1) {
                showMessage(a(R.string.gjk_input_swiping_card_again));
            } else if (readerMode == 0 && TkbApplication.sessionState == 0) {
                if (topupActivity.getBluetoothFacade() != null && topupActivity.getBluetoothFacade().isConnected()) {
                    showMessage(a(R.string.gjk_bluetooth_input_swiping_card_again));
                }
            }
        }

        if (bundle != null && bundle.containsKey("com.sollanex.tkb.EXTRA_SEQ_NO")) {
            tradeAmount = bundle.getInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT");
            seqNo = bundle.getString("com.sollanex.tkb.EXTRA_SEQ_NO");
            UserPreference preference = new UserPreference(c());
            preference.saveStringData("mSeqNo", seqNo);
            date = bundle.getString("com.sollanex.tkb.EXTRA_DATE");
            time = bundle.getString("com.sollanex.tkb.EXTRA_TIME");
            tradeStatus = bundle.getInt("com.sollanex.tkb.EXTRA_TRADESTATUS", -1);
        }
        topupRemindView = (TextView) findView(R.id.top_up_remind);
        // Devices without an NFC adapter get a different reminder text.
        if (NfcAdapter.getDefaultAdapter(c()) == null) {
            topupRemindView.setText(R.string.gjk_info_dialog_mes_nfclist);
        }
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    showMessage(a(R.string.gjk_input_swiping_card_nomove));
                    if (loadingDialog != null) {
                        loadingDialog.setCancelable(false);
                    }

                } else if (msg.what == 1) {
                    if ((loadingDialog != null) && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showMessage(a(R.string.gjk_bluetooth_input_swiping_card_again));
                } else if (msg.what == 2) {// 提示错误信息
                    if ((loadingDialog != null) && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    String errorMsg = msg.obj != null ? msg.obj.toString() : null;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showMessage(errorMsg);
                    }

                    if (topupActivity.password != null && topupActivity.password.length() > 0) {
                    }

                } else if (msg.what == 3) {
                }
            }
        };

        // Starts the animation loop with visuals matching the current readerMode.
        refreshReaderView();
        contentLayout = (LinearLayout) findView(R.id.fragment_gjk_topup4);
        // b may have reported visibility before contentLayout existed, so the popup is scheduled
        // here in that case: 1500 ms with a connected Bluetooth facade, else 1000 ms.
        if (visibleFlag) {
            if (contentLayout != null) {
                if (topupActivity.getBluetoothFacade() != null && topupActivity.getBluetoothFacade().isConnected()) {
                    handler.postDelayed(delayedShowRunnable, 1500);
                } else {
                    handler.postDelayed(delayedShowRunnable, 1000);
                }
            }
        }
        UserPreference userPreference = new UserPreference(c());
        userPreference.saveStringData("WXResp", "");

    }

    /**
     * Switches the visuals between NFC (mode 1: sliding animation, background shown, version label
     * hidden) and Bluetooth (any other mode: rotating animation, reader label shown), then
     * restarts the loop. It needs the animation and every view to be non-null.
     */
    public void refreshReaderView() {
        animation.reset();
        cardImage.clearAnimation();
        if (1 == readerMode) {
            animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_translate2);
            backgroundImage.setVisibility(View.VISIBLE);
            cardImage.setImageResource(R.mipmap.balance_enquiry_2);
            cardImage1.setImageResource(R.mipmap.balance_enquiry_1);
            topupRemindView.setText(R.string.gjk_read_the_card);
            showMessage(a(R.string.gjk_input_swiping_card_again));
            readerVersionView.setVisibility(View.GONE);

        } else {
            backgroundImage.setVisibility(View.GONE);
            animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_rotate);
            cardImage.setImageResource(R.mipmap.bluetooth_ani_02);
            cardImage1.setImageResource(R.mipmap.bluetooth_ani_01);
            topupRemindView.setText(String.format(a(R.string.gjk_bluetooth_read_the_card), TkbApplication.userId));
            showMessage(a(R.string.gjk_bluetooth_input_swiping_card_again));
            readerVersionView.setVisibility(View.VISIBLE);

            // The label prefers the connected device's name, then TkbApplication.userId, then the
            // unknown placeholder.
            BluetoothDevice device=null;
            if (cardReader != null && cardReader.getConnectedDevice() != null
                    && cardReader.getConnectedDevice().getDevice() != null) {
                device = cardReader.getConnectedDevice().getDevice();
            }
            if (device != null && device.getName() != null
                    && device.getName().length() > 0) {
                readerVersionView.setText(String.format(a(R.string.gjk_bluetooth_reader_name),
                        device.getName()));
            } else {
                if (TkbApplication.userId != null && TkbApplication.userId.length() > 0) {
                    readerVersionView.setText(String.format(a(R.string.gjk_bluetooth_reader_version),
                            TkbApplication.userId));
                } else {
                    readerVersionView.setText(String.format(a(R.string.gjk_bluetooth_reader_version),
                            a(R.string.label_msg_unknown)));
                }
            }

        }
        // A zero delay still runs after the current call returns, so the first pass uses the
        // animation loaded above.
        handler.postDelayed(startAnimRunnable, 0);
    }

    /**
     * Null or empty text leaves the text view unchanged but is still forwarded to the activity's
     * dialog when it is showing. This method requires topupActivity to be set.
     */
    private void showMessage(String msg) {
        if (dialogMsgView != null && msg != null && msg.length() > 0) {
            dialogMsgView.setText(msg);
        }

        if (topupActivity.dialogMode && topupActivity.dialog.isShowing()) {
            topupActivity.updateDialogMessage(msg);
        }

    }

    @Override
    public void k() {
        super.k();
        // The posted start runs only after this method returns, so the reset and clear below
        // happen first and the loop restarts from a clean state; outside debug mode the activity
        // is then set to step 3.
        handler.postDelayed(startAnimRunnable, 0);
        animation.reset();
        cardImage.clearAnimation();
        if (!TkbApplication.debugMode) {
            topupActivity.setStep(3);
        }
    }

    @Override
    public void m() {
        super.m();
    }

    @Override
    public void o() {
        super.o();
        // Removes every pending runnable so that no animation step or popup fires after this
        // point.
        handler.removeCallbacks(startAnimRunnable);
        handler.removeCallbacks(stopAnimRunnable);
        handler.removeCallbacks(delayedShowRunnable);
    }

    /**
     * Bluetooth trade: builds a TradeInfo from the stored fields and calls readCardUid with a null
     * tag. Message 0 goes out first so the keep-still prompt appears. On failure the exception
     * text goes to messageHandler as what 2, or as what 3 for CardException code 10001.
     */
    private void startTrade() {
        TradeInfo tradeInfo = new TradeInfo();
        tradeInfo.tradeAmount = tradeAmount;
        tradeInfo.cardNo = cardNo;
        tradeInfo.seqNO = seqNo;
        tradeInfo.tradeStatus = tradeStatus;
        // Only a six-character password is hashed with DigestUtils.encode. A five-character entry,
        // for example, gives an empty online_password and also clears the activity's password.
        if (topupActivity.password != null && topupActivity.password.length() == 6) {
            tradeInfo.online_password = DigestUtils.encode(topupActivity.password);
        } else {
            tradeInfo.online_password = "";
            topupActivity.password = "";
        }
        if (date != null && date.length() > 0) {
            tradeInfo.date = date;
        }
        if (time != null && time.length() > 0) {
            tradeInfo.time = time;
        }
        Message msg = Message.obtain();
        msg.what = 0;
        messageHandler.sendMessage(msg);
        try {
            tradeManager.readCardUid(null, tradeInfo);
            // Set only when readCardUid returns without throwing.
            topupActivity.tradeStarted = true;
        } catch (Exception e) {
            msg = Message.obtain();
            if (e instanceof CardException) {
                if ("10001".equals(((CardException) e).getErrorCode())) {
                    msg.what = 3;
                } else {
                    msg.what = 2;
                }
            } else {
                msg.what = 2;
            }
            msg.obj = e.getMessage();
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View view) {
        // The animation is cancelled before the help screen opens, and the label extra carries
        // readerMode.
        animation.cancel();
        Intent questionIntent = new Intent(c(), ListViewImageViewActivity.class);
        questionIntent.putExtra("ISBACK", true);
        questionIntent.putExtra("label", readerMode);
        a(questionIntent);
    }

    @Override
    public void onResult(BottomLoadingDialog loadingDialog, Throwable result) {
        if (result != null) {
            if (result instanceof CardException) {
                String errCode = ((CardException) result).getErrorCode();
                // Codes 6901 and 6F01 (the latter compared case-insensitively) show a card error
                // and, when a sequence number exists, open the result screen. Code 10001 shows
                // nothing. Any other code shows the exception text and clears cancelled, so a
                // queued popup can still appear.
                if ("6901".equals(errCode) || "6F01".equalsIgnoreCase(errCode)) {
                    showMessage(a(R.string.gjk_recharge_card_error));
                    if (seqNo != null) {
                        Intent intent = new Intent(c(), TopupResultActivity.class);
                        intent.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
                        a(intent);
                        c().finish();
                    }
                } else if (!"10001".equals(errCode)) {
                    if ("10002".equals(errCode)) {
                        showMessage(result.getMessage());
                        cancelled = false;
                    } else {
                        showMessage(result.getMessage());
                        cancelled = false;
                    }
                }
            } else if (result instanceof IllegalStateException) {
                // 不作处理
            } else {
                // A TKBException also clears the stored password, so the next attempt sends an
                // empty online_password.
                if (result instanceof TKBException) {
                    if (topupActivity.password != null && topupActivity.password.length() > 0) {
                        topupActivity.password = "";
                    }
                    showMessage(result.getMessage());
                } else {
                    showMessage(result.getMessage());
                }
            }
        } else {
            // A null Throwable is the success case: it opens the result screen with the sequence
            // number.
            Intent intent = new Intent(c(), TopupResultActivity.class);
            intent.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
            a(intent);
            c().finish();
        }
    }

    @Override
    public void onCancel(BottomLoadingDialog loadingDialog) {
    }

    @Override
    public void execute(BottomLoadingDialog loadingDialog) {
        TradeInfo tradeInfo = new TradeInfo();
        tradeInfo.tradeAmount = tradeAmount;
        tradeInfo.cardNo = cardNo;
        tradeInfo.seqNO = seqNo;
        tradeInfo.tradeStatus = tradeStatus;

        if (topupActivity.password != null && topupActivity.password.length() == 6) {
            tradeInfo.online_password = DigestUtils.encode(topupActivity.password);
        } else {
            tradeInfo.online_password = "";
            topupActivity.password = "";
        }

        if (bankOrder != null && bankOrder.seqNo.equals(seqNo)) {
            tradeInfo.bank_NO = bankOrder.bank_NO;
            tradeInfo.order_ID = bankOrder.order_ID;
        } else {
            if (bankOrder != null) {
                tradeInfo.bank_NO = bankOrder.bank_NO;
                tradeInfo.order_ID = bankOrder.order_ID;
            }
        }
        if (date != null && date.length() > 0) {
            tradeInfo.date = date;
        }
        if (time != null && time.length() > 0) {
            tradeInfo.time = time;
        }
        tradeManager.readCardUid(cardTag, tradeInfo);
    }

    @Override
    protected boolean isDebugMode() {
        return TkbApplication.debugMode;
    }

    @Override
    protected void onCancelled() {
        animation.reset();
        cardImage.clearAnimation();
        // Set before the popup check: a delayedShowRunnable still queued while no popup is showing
        // does nothing when it fires.
        cancelled = true;
        if (topupActivity.isPopupShowing()) {
            topupActivity.dismissPopup();
            handler.removeCallbacks(delayedShowRunnable);
        }
    }

    @Override
    protected void onTimeout() {
        // The stop step runs through the handler at once, and the result screen receives DEV_LABLE
        // 0.
        handler.postDelayed(stopAnimRunnable, 0);
        Intent intent = new Intent(c(), TopupResultActivity.class);
        intent.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
        intent.putExtra("com.sollanex.tkb.EXTRA_DEV_LABLE", 0);
        a(intent);
        c().finish();
    }

    @Override
    protected void showBluetoothReading() {
        backgroundImage.setVisibility(View.GONE);
        animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_rotate);
        cardImage.setImageResource(R.mipmap.bluetooth_ani_02);
        cardImage1.setImageResource(R.mipmap.bluetooth_ani_01);
        topupRemindView.setText(String.format(a(R.string.gjk_bluetooth_read_the_card), TkbApplication.userId));
        showMessage(a(R.string.gjk_bluetooth_input_swiping_card_again));
        readerVersionView.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectError() {
        showMessage(a(R.string.gjk_bluetooth_toast_disconnect));
    }

    @Override
    public void b(boolean visible) {
        // Clears cancelled and, once the views exist, schedules the popup: 1500 ms with a
        // connected Bluetooth facade, else 1000 ms. Each visible call posts the runnable again.
        super.b(visible);
        visibleFlag = visible;
        cancelled = false;
        if (visibleFlag) {
            if (contentLayout != null) {
                if (topupActivity.getBluetoothFacade() != null && topupActivity.getBluetoothFacade().isConnected()) {
                    handler.postDelayed(delayedShowRunnable, 1500);
                } else {
                    handler.postDelayed(delayedShowRunnable, 1000);
                }
            }
        }
    }

    @Override
    protected void onReset() {
    }

}
