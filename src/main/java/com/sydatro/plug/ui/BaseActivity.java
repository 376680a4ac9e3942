/*
 * Abstract screen base on top of NfcActivity that fixes the creation order and gives default
 * answers to the reader and card hooks it overrides. Subclasses provide a layout id and view
 * setup, which run in that order after the superclass's onCreate. The toolbar's home arrow is
 * funnelled into onBackPressed, where allowBackPress can veto closing. The stopped flag follows
 * the start/stop lifecycle, so subclasses can tell whether the screen is in the background.
 */
package com.sydatro.plug.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.helper.BluetoothFacade;

/**
 * 界面基类：onCreate 设置 getLayoutId() 的布局后调用 initViews()。界面显示读卡器与 NFC 提示对话框
 * （帮助界面覆盖为不显示），不处理读卡器、搜索与卡片事件；读卡界面覆盖这些方法。
 */
public abstract class BaseActivity extends NfcActivity {
    /**
     * onStop 后为 true，onStart 后为 false
     */
    protected boolean stopped = false;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs only after setContentView, so findViewById inside it sees the layout.
        // Subclass code reached from super.onCreate runs earlier and still finds views and fields
        // set in initViews null.
        setContentView(getLayoutId());
        initViews();
    }

    /**
     * 标题栏是否显示返回箭头
     */
    protected boolean shouldShowBack() {
        return true;
    }

    /**
     * 返回键（及标题栏返回箭头）是否关闭界面
     */
    protected boolean allowBackPress() {
        return true;
    }

    /**
     * 以布局中的 Toolbar 作标题栏；标题文字由布局自己的 TextView 显示
     */
    protected void setupToolbar(Toolbar toolbar) {
        // From here on the Toolbar acts as the action bar, and its home arrow arrives as
        // android.R.id.home in onOptionsItemSelected below.
        setSupportActionBar(toolbar);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(shouldShowBack());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sending the arrow through onBackPressed lets allowBackPress govern both the arrow
            // and the hardware back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (allowBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        // Set before super.onStop, so the flag already reads true while the superclass stops.
        stopped = true;
        super.onStop();
    }

    @Override
    protected boolean shouldShowDialogs() {
        return true;
    }

    @Override
    protected boolean isSearchActive() {
        return false;
    }

    @Override
    protected void handleDevice(ScanDeviceBean device) {
    }

    @Override
    protected void onCardPresent() {
    }

    @Override
    protected void onCardAbsent() {
    }

    @Override
    protected void onSearchFailed() {
    }

    @Override
    protected void onScanStopped() {
    }

    @Override
    protected void onCardReaderReady() {
    }

    @Override
    protected void onConnectAttempt() {
    }

    @Override
    public void onCardReady(BluetoothFacade helper) {
    }
}
