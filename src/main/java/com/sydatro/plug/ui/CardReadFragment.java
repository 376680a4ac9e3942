/*
 * Shows the card-reading screen and keeps a looping hint animation on the card image, switching
 * between two looks by readerMode. Mode 1 is used when no Bluetooth reader is connected and shows
 * a translate animation plus a background image; mode 0 is used when one is connected and shows a
 * rotate animation plus a reader name or version line. refreshCardView applies the look and starts
 * the loop, where startRunnable and stopRunnable hand off to each other through one Handler.
 * Callbacks from the base class for reader ready, reset, timeout, cancel and connection error
 * update readerMode, the message text or the loop. Widgets are set only in initViews, so later
 * callbacks check them for null before refreshing.
 */
package com.sydatro.plug.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.ui.dialog.SimpleLoadingDialog;

/**
 * 卡片读取Fragment
 */
public class CardReadFragment extends BaseCardFragment2 {

    /**
     * 刷卡动画
     */
    private Animation animation;

    private TextView dialogMessageView;

    private TextView readerVersionView;

    /**
     * 说明文字
     */
    private TextView remindView;

    private TextView helpView;

    /**
     * 刷卡/读卡图片
     */
    private ImageView cardImage;
    private ImageView card1Image;

    /**
     * 背景图片
     */
    private ImageView bgImage;

    /**
     * Created with the looper of the thread that constructs the fragment, so both runnables run on
     * that thread, where the views are touched.
     */
    private Handler handler = new Handler();

    private SimpleLoadingDialog loadingDialog;

    /**
     * 显示读卡动画
     */
    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the animation field on every run, so an animation that refreshCardView or
            // showBluetoothReading swapped in is used from the next start.
            cardImage.startAnimation(animation);
            // 1500ms 后执行stopRunnable
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, 1500);
        }
    };

    /**
     * 停止读卡动画
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            // animation is null only before initViews loads it; in that case the loop is not
            // rescheduled.
            if (animation != null) {
                animation.reset();
                cardImage.clearAnimation();
                handler.removeCallbacks(startRunnable);
                // Cancelling any queued start before queuing a new one keeps repeated stops from
                // stacking starts. A full cycle is 1500 ms playing plus 2000 ms idle, which is
                // 3500 ms.
                handler.postDelayed(startRunnable, 2000);
            }
        }
    };

    @Override
    protected void onInitData(Bundle data, BluetoothFacade cardReader) {
        // A missing or disconnected reader selects mode 1 and a connected one selects mode 0;
        // onCardReaderReady applies the same rule later.
        if (cardReader == null || !cardReader.isConnected()) {
            readerMode = 1;
        } else {
            readerMode = 0;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gjk_topup1;
    }

    @Override
    protected  void onCardReaderReady(BluetoothFacade bluetoothFacade) {
        if (bluetoothFacade == null || !bluetoothFacade.isConnected()) {
            readerMode = 1;
        } else {
            readerMode = 0;
        }

        // This may run before initViews. The null checks skip the refresh until the animation and
        // all three images exist, so only readerMode is updated.
        if (animation != null) {
            if (bgImage!=null&&cardImage!=null&&card1Image!=null)
            refreshCardView();
        }
    }

    @Override
    protected void onTradeFinished() {
        c().finish();
    }

    @Override
    protected void initViews() {
        loadingDialog = new SimpleLoadingDialog(c());
        dialogMessageView = (TextView) findView(R.id.tv_dialog_msg);
        readerVersionView = (TextView) findView(R.id.reader_version);
        animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_translate2);
        helpView = (TextView) findView(R.id.help);
        // Mode 2 hides the help link; 1 and any other value show it.
        switch (TkbApplication.mode){
            case 1:
                helpView.setVisibility(View.VISIBLE);
                break;
            case 2:
                helpView.setVisibility(View.GONE);
                break;
            default:
                helpView.setVisibility(View.VISIBLE);
        }

        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the looping animation before leaving. The list screen receives ISBACK as
                // true and the current readerMode under "label".
                handler.removeCallbacks(startRunnable);
                animation.reset();
                cardImage.clearAnimation();
                Intent listIntent = new Intent(c(), ListViewImageViewActivity.class);
                listIntent.putExtra("ISBACK", true);
                listIntent.putExtra("label",readerMode);
                a(listIntent);
            }
        });

        cardImage = (ImageView) findView(R.id.card);
        card1Image = (ImageView) findView(R.id.card1);
        bgImage = (ImageView) findView(R.id.bg);
        remindView = (TextView) findView(R.id.tx_remind);

        // Runs before refreshCardView, which then sets remindView again for whichever readerMode
        // applies.
        if (NfcAdapter.getDefaultAdapter(c()) == null) {
            remindView.setText(R.string.gjk_info_dialog_mes_nfclist);
        }

        // Applies the look for the current readerMode and starts the animation loop.
        refreshCardView();
    }

    /**
     * 动画实现
     */
    public void refreshCardView() {
        // The old animation is cleared from cardImage first, because a new Animation object
        // replaces the field below.
        animation.reset();
        cardImage.clearAnimation();
        if (1 == readerMode) {
            animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_translate2);
            bgImage.setVisibility(View.VISIBLE);
            cardImage.setImageResource(R.mipmap.balance_enquiry_2);
            card1Image.setImageResource(R.mipmap.balance_enquiry_1);
            remindView.setText(R.string.gjk_read_the_card);
            showMessage(a(R.string.gjk_input_swiping_card_reading));
            readerVersionView.setVisibility(View.GONE);
        } else {
            bgImage.setVisibility(View.GONE);

            animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_rotate);
            cardImage.setImageResource(R.mipmap.bluetooth_ani_02);
            card1Image.setImageResource(R.mipmap.bluetooth_ani_01);
            remindView.setText(String.format(a(R.string.gjk_bluetooth_read_the_card), TkbApplication.userId));
            showMessage(a(R.string.gjk_bluetooth_input_swiping_card_reading));
            readerVersionView.setVisibility(View.VISIBLE);

            // The reader line prefers the connected device's non-empty name. Otherwise it shows
            // TkbApplication.userId in the version format, and failing that, the version format
            // with the unknown label.
            BluetoothDevice device = null;
            if (cardReader != null && cardReader.getConnectedDevice() != null) {
                if (cardReader.getConnectedDevice().getDevice() != null)
                    device = cardReader.getConnectedDevice().getDevice();
            }
            if (device != null && device.getName() != null && device.getName().length() > 0) {
                readerVersionView.setText(String.format(a(R.string.gjk_bluetooth_reader_name), device.getName()));
            } else if (TkbApplication.userId != null && TkbApplication.userId.length() > 0) {
                readerVersionView.setText(String.format(a(R.string.gjk_bluetooth_reader_version), TkbApplication.userId));
            } else {
                readerVersionView.setText(String.format(a(R.string.gjk_bluetooth_reader_version), a(R.string.label_msg_unknown)));
            }
        }
        // 立即执行startRunnable
        handler.postDelayed(startRunnable, 0);
    }

    private void showMessage(String msg) {
        // A null or empty message is ignored and the previous text stays shown.
        if (msg != null && msg.length() > 0) {
            dialogMessageView.setText(msg);
        }
    }

    @Override
    public void k() {
        // stopRunnable runs on the handler's next turn and, as usual, queues a start 2000 ms
        // later.
        handler.postDelayed(stopRunnable, 0);
        super.k();
    }

    @Override
    public void o() {
        super.o();
        // Removing both runnables ends the loop; otherwise each would keep queuing the other.
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(stopRunnable);
    }

    @Override
    protected boolean isDebugMode() {
        return TkbApplication.debugMode;
    }

    @Override
    public void l() {
        // Clears only the running animation; any queued start or stop stays on the handler.
        animation.reset();
        cardImage.clearAnimation();
        super.l();
    }

    @Override
    protected void onCancelled() {
        // As in l(), queued callbacks are left in place, so a pending start can play the animation
        // again.
        animation.reset();
        cardImage.clearAnimation();
        showMessage(a(R.string.gjk_input_swiping_card_consume));
    }

    @Override
    protected void onTimeout() {
        // Running stopRunnable at once pauses the hint and schedules the next start after 2000 ms,
        // while the reading prompt is shown again.
        handler.postDelayed(stopRunnable, 0);
        showMessage(a(R.string.gjk_input_swiping_card_reading));
    }

    @Override
    protected void showBluetoothReading() {
        // Switches to the Bluetooth look without starting a new loop; the next startRunnable picks
        // up the rotate animation from the field. Unlike refreshCardView, it hides the reader
        // line.
        bgImage.setVisibility(View.GONE);

        animation = AnimationUtils.loadAnimation(c(), R.anim.nfc_bg_rotate);
        cardImage.setImageResource(R.mipmap.bluetooth_ani_02);
        card1Image.setImageResource(R.mipmap.bluetooth_ani_01);
        remindView.setText(String.format(a(R.string.gjk_bluetooth_read_the_card), TkbApplication.userId));
        showMessage(a(R.string.gjk_bluetooth_input_swiping_card_reading));
        readerVersionView.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectError() {
        showMessage(a(R.string.gjk_bluetooth_toast_disconnect));
    }

    @Override
    protected void onReset() {
        // Uses the same guard as onCardReaderReady: the refresh is skipped until initViews has
        // created the animation and the images.
        if (animation != null) {
            if (bgImage != null && cardImage != null && card1Image != null)
                refreshCardView();
        }
    }
}
