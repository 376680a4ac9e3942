/*
 * Keeps the topup flow on one screen by swapping fragment pages inside pageContainer, with step
 * recording which page is on screen. showPage performs every switch and retitles the toolbar from
 * a string array, and nextStep, showStep and closeStep are thin entry points to it. NFC intents
 * and Bluetooth reader cards both pass through routeCard, which picks the page based on step
 * before handing over the bundle. Reader, search, timeout and back callbacks go to whatever page
 * step points at when they fire, so their target changes with each page switch.
 */
package com.sydatro.plug.ui;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.ui.adapter.FragmentListPagerAdapter;
import com.sydatro.plug.ui.base.TradeBaseActivity;
import com.sydatro.plug.view.LoadingDialog;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

/**
 * 公交卡充值：四个步骤页（0 读卡、1 选择金额、2 支付、3 刷卡充值）一次显示一页。NFC 标签
 * （EXTRA_DEV_LABLE 1）与蓝牙读卡器的卡片事件（EXTRA_DEV_LABLE 0）交给当前页的 onInitData，
 * 读卡器与搜索的事件交给当前页的其他回调。
 */
public class GJKTopupActivity extends TradeBaseActivity {
    /**
     * 刷卡充值时使用的联机密码
     */
    public String password;
    /**
     * 蓝牙读卡器上的充值已执行；卡片会话结束后转到结果页
     */
    public boolean tradeStarted = false;
    /**
     * dialog must be assigned from outside before updateDialogMessage runs, because nothing in
     * this class creates it.
     */
    public boolean dialogMode = false;
    public LoadingDialog dialog;
    private FragmentListPagerAdapter<BaseCardFragment2> pagerAdapter;
    private ViewGroup pageContainer;
    private TextView titleView;
    /**
     * Index of the page last passed to showPage. It selects the target of every forwarded callback
     * and stays 0 until initViews shows the first page.
     */
    private int step = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gjk_topup;
    }

    @Override
    protected void initViews() {
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        titleView = (TextView) findViewById(R.id.bar_title);
        pageContainer = (ViewGroup) findViewById(R.id.gjk_topup_pages);
        pagerAdapter = new FragmentListPagerAdapter<BaseCardFragment2>(getSupportFragmentManager(), Arrays.asList(
                new CardReadFragment(), new GJKTopupFragment(), new PayTopupFragment(), new CardReadFragment2()));
        // The starting page comes from the launch Intent and defaults to 0; the launch extras go
        // along with it, and are null when the Intent carries none.
        showPage(getIntent().getIntExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 0), getIntent().getExtras());
    }

    public BluetoothFacade getBluetoothFacade() {
        return bluetoothHelper;
    }

    /**
     * 显示第 page 页；args 在页面首次显示时作为其参数，页面已建立时交给它的 onInitData
     */
    public void showPage(int page, Bundle args) {
        BaseCardFragment2 fragment = pagerAdapter.a(page);
        // Captured before the container switch, so that the choice between setArguments and
        // onInitData depends on the state before this call.
        boolean added = fragment.isAdded();
        if (!added) {
            fragment.setArguments(args);
        }
        // 页面在切换中恢复（k()）时仍看到原来的步骤：未读卡的第 1 步在切换中不会被 closeStep 关闭
        pagerAdapter.a(pageContainer, page);
        // step changes before onInitData runs, so callbacks fired from within the page already see
        // the new step and currentPage returns this fragment.
        step = page;
        setStep(page);
        if (added && args != null) {
            // An already built page shown with null args, as showStep does, gets no onInitData
            // call.
            fragment.onInitData(args, bluetoothHelper);
        }
    }

    public void nextStep(int page, Bundle args) {
        showPage(page, args);
    }

    public void showStep(int page) {
        showPage(page, null);
    }

    /**
     * 当前显示的是第 page 步时退回上一步
     */
    public void closeStep(int page) {
        // A call for a page that is no longer on screen does nothing; when page is the current
        // step it must be at least 1.
        if (step == page) {
            showStep(page - 1);
        }
    }

    public void setStep(int page) {
        // page indexes the gjk_topup_steps array, so it must stay within that array's length.
        titleView.setText(getResources().getStringArray(R.array.gjk_topup_steps)[page]);
    }

    public void onPaySuccess() {
        // Only the title moves to step 3; step and the visible page stay as they were.
        setStep(3);
    }

    public void showPopup(View anchor, String text) {
        // The popup and its TextView are created on first use and reused by later calls.
        if (popupWindow == null) {
            statusView = new TextView(this);
            popupWindow = new PopupWindow(statusView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A null text falls back to the inherited statusText.
        setStatusText(text != null ? text : statusText);
        // A popup that is already showing keeps its position and only receives the new text.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    public boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
    }

    public void updateDialogMessage(String message) {
        dialog.setMessage(message);
    }

    private BaseCardFragment2 currentPage() {
        return pagerAdapter.a(step);
    }

    /**
     * 卡片交给当前页：读卡页先进入选择金额页由它读卡，支付页只接收订单数据。读卡器事件来自
     * CardMonitor 的线程，换页在界面线程完成后再交给页面。
     */
    private void routeCard(Bundle data, BluetoothFacade facade) {
        // While the pay page is on screen, card events are dropped.
        if (step == 2) {
            return;
        }
        if (step == 0) {
            // The FutureTask lets a reader thread block on get until the page switch has run on
            // the UI thread, so currentPage below already returns page 1. On the UI thread itself,
            // as from onNewIntent, runOnUiThread runs the task at once and get returns without
            // waiting. If the switch throws or the wait is interrupted, the card is dropped.
            FutureTask<Void> show = new FutureTask<Void>(() -> showStep(1), null);
            runOnUiThread(show);
            try {
                show.get();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        currentPage().onInitData(data, facade);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // NfcActivity.onCreate 在页面建立前也以启动 Intent 调用这里
        if (tag != null && pagerAdapter != null) {
            // Label 1 marks an NFC source, and the tag travels under the standard EXTRA_TAG key.
            Bundle data = new Bundle();
            data.putInt("com.sollanex.tkb.EXTRA_DEV_LABLE", 1);
            data.putParcelable(NfcAdapter.EXTRA_TAG, tag);
            routeCard(data, bluetoothHelper);
        }
    }

    @Override
    public void onCardReady(BluetoothFacade helper) {
        Bundle data = new Bundle();
        // Label 0 marks the Bluetooth reader; this bundle carries no tag, and the helper passed in
        // serves as the facade.
        data.putInt("com.sollanex.tkb.EXTRA_DEV_LABLE", 0);
        routeCard(data, helper);
    }

    @Override
    protected boolean shouldShowDialogs() {
        return true;
    }

    @Override
    protected boolean isSearchActive() {
        // Whether a search counts as active is decided by the current page's debug mode.
        return currentPage().isDebugMode();
    }

    @Override
    protected void onCardPresent() {
        currentPage().showBluetoothReading();
    }

    @Override
    protected void onCardAbsent() {
        // Once the trade has run, removing the card posts the inherited timeoutTask on handler;
        // before that, removal resets the current page.
        if (tradeStarted) {
            handler.post(timeoutTask);
        } else {
            currentPage().onReset();
        }
    }

    @Override
    protected void onSearchFailed() {
        currentPage().onCancelled();
    }

    @Override
    protected void onScanStopped() {
        currentPage().onConnectError();
    }

    @Override
    protected void onCardReaderReady() {
        currentPage().onCardReaderReady(bluetoothHelper);
    }

    @Override
    protected void onConnectAttempt() {
        currentPage().onReset();
    }

    @Override
    protected void onTimeout() {
        currentPage().onTimeout();
    }

    @Override
    public void onBackPressed() {
        // super is never called here, so the activity does not close by itself and closing is left
        // to the page's onTradeFinished. The toolbar arrow ends here too, through
        // onOptionsItemSelected.
        currentPage().onTradeFinished();
    }
}
