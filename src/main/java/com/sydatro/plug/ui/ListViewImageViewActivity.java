/*
 * Shows eight help images in a ListView, picking the Bluetooth or NFC image set from the "label"
 * intent extra and whether an NFC adapter exists. Tapping the last row closes the screen, and the
 * back key closes it only when the "ISBACK" extra was true.
 */
package com.sydatro.plug.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.ui.adapter.SwipeHelpAdapter;
import com.sydatro.plug.ui.base.TkbApplication;

public class ListViewImageViewActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView titleView;
    private SwipeHelpAdapter adapter;
    /**
     * Read from the "ISBACK" extra in initViews; decides whether the back key finishes the screen
     * or is swallowed.
     */
    private boolean isBack;
    private int labelType;
    /**
     * Both arrays hold eight entries, so index 7 is the last row in either set, which is the
     * position onItemClick treats as the close button.
     */
    private Integer[] nfcIcons = {
            R.mipmap.nfc_one,
            R.mipmap.nfc_two,
            R.mipmap.nfc_three,
            R.mipmap.nfc_four,
            R.mipmap.nfc_five,
            R.mipmap.nfc_six,
            R.mipmap.nfc_seven,
            R.mipmap.nfc_eight};
    private Integer[] bluetoothIcons = {
            R.mipmap.bluetooth_one,
            R.mipmap.bluetooth_two,
            R.mipmap.bluetooth_three,
            R.mipmap.bluetooth_four,
            R.mipmap.bluetooth_five,
            R.mipmap.bluetooth_six,
            R.mipmap.bluetooth_seven,
            R.mipmap.bluetooth_eight};

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the eighth (last) image closes the screen; taps on rows 0 to 6 do nothing.
        if (position == 7){
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_swipe_help;
    }

    @Override
    protected void initViews() {
        listView = findViewById(R.id.listview);
        titleView = findViewById(R.id.title);
        titleView.setVisibility(View.GONE);
        isBack = getIntent().getBooleanExtra("ISBACK", false);
        // Defaults to 1, so a missing extra selects the NFC images when an adapter exists.
        labelType = getIntent().getIntExtra("label", 1);
        // Example: with NFC hardware, label 0 gives the Bluetooth images and label 1 (or no extra)
        // the NFC images; with nfcAdapter null the Bluetooth images are always used.
        if (nfcAdapter != null) {
            if (labelType == 0){
                adapter = new SwipeHelpAdapter(this, bluetoothIcons);
            } else {
                adapter = new SwipeHelpAdapter(this, nfcIcons);
            }
        } else {
            adapter = new SwipeHelpAdapter(this, bluetoothIcons);
        }
        listView.setAdapter(adapter);
        // NfcActivity.checkNfcEnabled shows its device-model hint only while lastStatus is 2, and
        // shows its NFC-off warning only while lastErrorCode is not 1.
        TkbApplication.lastErrorCode = 2;
        TkbApplication.lastStatus = 2;
        listView.setOnItemClickListener(this);
    }

    @Override
    protected boolean shouldShowDialogs() {
        // Returning false tells code that gates its dialogs on this flag to show none on this
        // screen.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With isBack false, returning true consumes the back key, so the last row is the only way
        // out; with isBack true it finishes and still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBack) {
                finish();
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
