/*
 * Keeps a Bluetooth card reader connection and NFC tag dispatch in step with the activity
 * lifecycle, and drives the dialogs that lead the user to connect a reader. onCreate binds a
 * remote CardService, builds the BluetoothFacade and trade manager, and gets the NFC adapter;
 * onResume re-registers the facade callbacks, rebuilds the CardMonitor and either enables
 * foreground dispatch or warns that NFC is off. Scan and connection callbacks from the facade open
 * and close the loading, connect, reconnect and disconnect dialogs, which dismiss one another when
 * shown. The paused and scanning flags, set across lifecycle methods and callbacks, gate automatic
 * connection and dialog dismissal, while subclasses supply card, search and dialog-policy hooks.
 */
package com.sydatro.plug.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.callback.ResultCallback;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sollanex.tkb.btjar.util.LogUtil;
import com.sollanex.tkb.btjar.util.ScanDeviceManager;
import com.sydatro.plug.CardService;
import com.sydatro.plug.R;
import com.sydatro.plug.card.reader.CardMonitor;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.manager.GjkczManager;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.LogUtils;
import com.sydatro.plug.utils.ToastUtils;
import com.sydatro.plug.view.LoadingDialog;
import com.sydatro.plug.view.MessageDialog;

import java.util.List;

@SuppressLint("NewApi")
public abstract class NfcActivity extends AppCompatActivity implements ScanCallback, ResultCallback, CardMonitor.CardListener {
    private static final String TAG = NfcActivity.class.getSimpleName();
    /**
     * Null on devices without NFC hardware; that null check decides whether foreground dispatch,
     * the NFC-off warning and the launch-intent handling in onCreate happen at all.
     */
    public NfcAdapter nfcAdapter;
    /**
     * This class only ever sets it to null, when a scan starts and in onConnected.
     */
    public BluetoothDevice selectedDevice;
    public BluetoothFacade bluetoothHelper;
    /**
     * Created lazily in checkNfcEnabled; every other dialog dismisses it when it is shown.
     */
    public MessageDialog nfcWarnDialog;
    // 蓝牙搜索对话框标志位
    private boolean isPairing = false;
    // 对话框
    private MessageDialog connectDialog;
    // 搜索对话框
    private LoadingDialog loadingDialog;
    /**
     * Countdown label from the disconnect dialog's custom view; replaced each time
     * showDisconnectDialog inflates a new view.
     */
    private TextView timerText;
    /**
     * Built in onCreate around the facade and handed to CardMonitor.getInstance on each onResume.
     */
    private GjkczManager tradeManager;
    // 搜索蓝牙超时时间
    private int scanTimeout = 40;
    /**
     * Seconds left before an automatic disconnect; set from showDisconnectDialog's argument and
     * decremented by countdownTask.
     */
    private int countdown = 10;
    public boolean isActive = true;
    /**
     * True from the moment startScan starts a scan until timeout, a found device or a cancelled
     * loading dialog; while true, onPause keeps the loading dialog open and checkNfcEnabled holds
     * back the NFC warning.
     */
    private boolean scanning = false;
    /**
     * True between onPause and the next onResume; while set, found devices are not connected to
     * and onDeviceFound only closes the loading dialog.
     */
    public boolean paused = false;
    /**
     * Runs countdownTask; onDestroy removes any pending tick.
     */
    private Handler delayHandler = new Handler();
    private long lastScanTime = 0;
    private MessageDialog messageDialog;
    /**
     * Assigned in onResume; started in onDeviceFound and stopped in onConnected.
     */
    private CardMonitor cardMonitor;
    /**
     * Passed to CardMonitor in onResume and turns its messages into the onCardPresent and
     * onCardAbsent hooks.
     */
    private Handler cardHandler;
    /**
     * Both built once in onCreate when NFC exists and used by enableForegroundDispatch in
     * checkNfcEnabled.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private MessageDialog disconnectDialog;
    private MessageDialog reconnectDialog;
    public Class<?> activityClass;
    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService.
     */
    public CardService cardService;
    /**
     * Forwards a message's obj as a string to cardService.sendData.
     */
    public Handler sendHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, implicit service intents are rejected, so the service is started and
        // bound with an explicit component; older versions bind by action string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.allcitygo.jilintong","com.allcitygo.jilintong.TkballService"));
            startService(intent);
            // serviceBound records whether the bind request was accepted; cardService is only
            // filled in later by serviceConnection.
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            serviceBound = bindService(new Intent("android.intent.server.action.AIDLService"), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        activityClass = getClass();
        Log.e(TAG, "onCreate: " + serviceConnection + "-----" + serviceBound);
        // onResume repeats this init so the facade's callbacks point back at this activity each
        // time it returns to the foreground.
        bluetoothHelper = BluetoothFacade.getInstance().init(this, this, this);
        tradeManager = new GjkczManager(this, bluetoothHelper);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // FLAG_ACTIVITY_SINGLE_TOP makes dispatched tag intents reach this running instance
            // through onNewIntent instead of starting a new one.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            intentFilters = new IntentFilter[]{ndef};
            // Feeds the launch intent through onNewIntent, which shows the connect dialog and a
            // Bluetooth-only toast while no reader is connected.
            onNewIntent(getIntent());
            // With NFC hardware and no reader, showConnectDialog therefore runs twice in onCreate;
            // the second call reuses the same dialog and shows it only if it is not already
            // showing.
            if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
                showConnectDialog(getString(R.string.gjk_input_swiping_card_tishi), getString(R.string.gjk_info_dialog_mes_nfclist_1));
            }
        } else {
            // Without NFC hardware, the connect dialog is offered only while lastErrorCode is not
            // 1.
            if (TkbApplication.lastErrorCode != 1) {
                if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
                    showConnectDialog(getString(R.string.gjk_input_swiping_card_tishi), getString(R.string.gjk_info_dialog_mes_nfclist_1));
                }
            }
        }
        // Created on the main thread in onCreate, so the card hooks run on the UI thread; what 1
        // means present, 2 absent, and any other value is ignored.
        cardHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        onCardPresent();
                        break;
                    case 2:
                        onCardAbsent();
                        break;
                }
            }
        };
        sendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages without obj are dropped; a RemoteException from the remote call is
                // printed, not rethrown.
                if (msg != null && msg.obj != null) {
                    try {
                        cardService.sendData(msg.obj.toString());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Asks the facade to enable Bluetooth first; if dialogs are allowed it then either toasts that
     * the reader is connected or shows the connect dialog, whose button starts a scan with a
     * loading dialog and then calls onConnectAttempt.
     */
    public void showConnectDialog(String title, String message) {
        bluetoothHelper.enableBluetooth();
        if (shouldShowDialogs()) {
            if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                ToastUtils.show(this, "蓝牙设备已连接");
            } else {
                if (!bluetoothHelper.isBluetoothEnabled()) {
                }
                // Created once and reused; title, message and button listener are reset on every
                // call, so the latest text wins.
                if (connectDialog == null) {
                    connectDialog = new MessageDialog(this);
                }
                connectDialog.setTitleText(title);
                connectDialog.setTitleBackground(R.drawable.common_dialog_toptitle_bg);
                connectDialog.setMessage(message);
                connectDialog.setPositiveButton(R.string.gjk_connect_bluetooch, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No scan starts while Bluetooth is off; the dialog still closes and
                        // onConnectAttempt still runs.
                        if (!isPairing && bluetoothHelper.isBluetoothEnabled()) {
                            startScan(NfcActivity.this, true); // 开启搜索蓝牙设备
                        }
                        if (connectDialog != null && connectDialog.isShowing()) {
                            connectDialog.dismiss();
                        }
                        onConnectAttempt();
                    }
                });
                if(connectDialog != null && !connectDialog.isShowing()){
                    connectDialog.show();
                }
                // If a search loading dialog is already up, the connect dialog just shown is
                // closed again so the search stays in front.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    connectDialog.dismiss();
                }
                if (nfcWarnDialog != null && nfcWarnDialog.isShowing()) {
                    nfcWarnDialog.dismiss();
                }
            }
        }
    }

    /**
     * Called with each device reported by onScanFinished, before the auto-connect decision.
     */
    protected abstract void handleDevice(ScanDeviceBean device);

    /**
     * An exception with a message ends the scan with a toast; an exception whose message is null
     * falls through to the device branch. A device is connected automatically only when no
     * subclass search is active, no reader is connected, it matches ScanDeviceManager's filter and
     * the activity is not paused.
     */
    @Override
    public void onScanFinished(List<ScanDeviceBean> devices, ScanDeviceBean currentDevice, BTException exception) {
        if (exception != null && exception.getMessage() != null) {
            ToastUtils.show(this, exception.getMessage());
            bluetoothHelper.stopScan();
        } else if (currentDevice != null) {
            handleDevice(currentDevice);
            LogUtils.error("", currentDevice.getDevice().getName() + ":" + currentDevice.getDevice().getAddress());
            if (isSearchActive()) {
            } else {
                if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                    bluetoothHelper.stopScan();
                } else {
                    if (ScanDeviceManager.matchesFilter(currentDevice) && !paused) { // 如果当前设备与配置的设备一致，则选择此设备连接读卡器
                        bluetoothHelper.stopScan();
                        bluetoothHelper.connectDevice(currentDevice);
                    }
                }
            }
        }
    }

    /**
     * At secondsRemaining of 0 or less the scan counts as timed out: the reconnect dialog with the
     * not-found message appears only when no search is active and nothing was scanned, otherwise
     * onSearchFailed is called.
     */
    @Override
    public void onScanProgress(int secondsRemaining) {
        LogUtil.log("time-->" + secondsRemaining);
        // 超时后进行提示
        // 搜索停止，可进行重新搜索
        if (secondsRemaining <= 0) {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            if (!isSearchActive() && ScanDeviceManager.scannedDevices.size() == 0) {
                showReconnectDialog(getString(R.string.gjk_bluetooth_info_notfound), this, true);
            } else {
                onSearchFailed();
            }
            bluetoothHelper.stopScan();
            scanning = false;
        }
    }


    /**
     * Unless paused, a report while no reader is connected toasts an error, disconnects and
     * returns early; with a reader connected it stores the link type, stops the scan, closes the
     * loading dialog, starts the card monitor and calls onCardReaderReady.
     */
    @Override
    public void onDeviceFound(ScanDeviceBean device) {
        if (!paused) {
            if (bluetoothHelper == null || !bluetoothHelper.isConnected()) {
                ToastUtils.showResId(this, R.string.gjk_bluetooth_toast_connect_error);
                bluetoothHelper.disconnect();
                scanning = false;
                return;
            }
            if (device.isBle()) {
                // Stores 2 for a BLE device and 1 for a classic one under KEY_FINDBLETYPE.
                UserPreference.getInstance(this).saveIntData("KEY_FINDBLETYPE", 2);
            } else {
                UserPreference.getInstance(this).saveIntData("KEY_FINDBLETYPE", 1);
            }
            bluetoothHelper.stopScan();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                // cancel fires the loading dialog's OnCancelListener; with the reader connected
                // that listener only dismisses, because its stop-and-toast branch needs no
                // connection.
                loadingDialog.cancel();
                loadingDialog.dismiss();
            }
            if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                // cardMonitor is assigned in onResume, so this path relies on onResume having run
                // first.
                cardMonitor.start();
                onCardReaderReady();
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
        scanning = false;
    }

    /**
     * Ignored while the reconnect dialog is up; otherwise, when not paused and the facade reports
     * no connection, it stops monitoring and scanning, calls onScanStopped and clears
     * selectedDevice.
     */
    @Override
    public void onConnected(ScanDeviceBean device) {
        if (reconnectDialog != null && reconnectDialog.isShowing()) {
            return;
        } else if (!paused) {
            if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
                cardMonitor.stop();
                bluetoothHelper.stopScan();
                onScanStopped();
                selectedDevice = null;
            }
        }
    }

    @Override
    public void onDisconnected(ScanDeviceBean device) {
        // The toast appears only when the facade confirms the link is down.
        if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
            ToastUtils.show(this, getString(R.string.gjk_bluetooth_info_bond_cancel));
        }
    }

    private void resetState() {
    }

    /**
     * Connects the device once pairing completes, unless a reader is already connected.
     */
    @Override
    public void onPaired(ScanDeviceBean device) {
        if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
            bluetoothHelper.connectDevice(device);
        }
    }

    @Override
    public void onDataReceived(ScanDeviceBean device) {
    }

    /**
     * Only closes the loading dialog, and only when an error object is given.
     */
    @Override
    public void onScanError(BTException e) {
        if (e != null && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Acts only when the facade exists, no reader is connected and dialogs are allowed; otherwise
     * it just logs. If Bluetooth is off it asks the system to enable it and returns without
     * scanning.
     */
    private void startScan(Context context, boolean isAutoConnect) {
        lastScanTime = System.currentTimeMillis();
        if (bluetoothHelper != null && !bluetoothHelper.isConnected() && shouldShowDialogs()) {
            if (!bluetoothHelper.isBluetoothEnabled()) {
                ToastUtils.show(this,"手机蓝牙开启中,请稍候!");
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else {
                try {
                    isPairing = false;
                    // Blocks the calling thread, the UI thread when reached from a dialog button,
                    // for 100 ms.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the adapter reports on but enableBluetooth returns false, the scan is
                // abandoned with a toast.
                if (bluetoothHelper != null && bluetoothHelper.isAdapterOn() && !bluetoothHelper.enableBluetooth()) {
                    ToastUtils.show(this, "开启蓝牙失败，请重试!");
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Only auto-connect calls create a new loading dialog; its cancel listener
                    // stops the scan, calls onSearchFailed and clears scanning only when no reader
                    // is connected.
                    if(isAutoConnect) {
                        loadingDialog = LoadingDialog.create(context, "拼命搜索读卡器中", false, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LogUtils.error("dialog", "onCancelonCancelonCancelonCancel---" + getClass());
                                if (loadingDialog != null && loadingDialog.isShowing())
                                    loadingDialog.dismiss();
                                if (bluetoothHelper == null || !bluetoothHelper.isConnected()) {
                                    bluetoothHelper.stopScan();
                                    onSearchFailed();
                                    scanning = false;
                                    ToastUtils.show(NfcActivity.this, "设备搜索已取消");
                                }
                            }
                        });
                    }
                    // 设置搜索时长
                    scanning = true;
                    // The 40 seconds go to the facade, which reports the remaining time to
                    // onScanProgress until it reaches 0.
                    scanTimeout = 40;
                    bluetoothHelper.startScan(scanTimeout, true);
                    selectedDevice = null;
                    // Closes the other dialogs so the search loading dialog is the one in front.
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.dismiss();
                    }
                    if (reconnectDialog != null && reconnectDialog.isShowing()) {
                        reconnectDialog.dismiss();
                    }
                    if (nfcWarnDialog != null && nfcWarnDialog.isShowing()) {
                        nfcWarnDialog.dismiss();
                    }
                }
            }
        } else {
            LogUtils.error("showFindDialog", "showFindDialog-->2222");
        }
    }

    /**
     * Does nothing while a reader is connected. The dialog is non-cancelable, so only its buttons
     * close it: back calls onSearchFailed if still unconnected, reconnect starts a scan with a
     * loading dialog and calls onConnectAttempt; align sets whether the message is centred.
     */
    public void showReconnectDialog(String message, Context context, boolean align) {
        if (bluetoothHelper == null || !bluetoothHelper.isConnected()) {
            if (reconnectDialog != null && reconnectDialog.isShowing()) {
                reconnectDialog.dismiss();
            }
            if (reconnectDialog == null) {
                // The context is used only on first creation; later calls reuse the dialog built
                // with that first context.
                reconnectDialog = new MessageDialog(context);
            }
            reconnectDialog.setTitle(R.string.gjk_input_swiping_card_tishi);
            reconnectDialog.setMessage(message);
            reconnectDialog.setMessageCentered(align);
            reconnectDialog.setTitleDrawable(R.drawable.common_dialog_title);
            reconnectDialog.setDialogType(1);
            reconnectDialog.setCancelable(false);
            reconnectDialog.setNegativeButton(R.string.label_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bluetoothHelper.isConnected()) {
                        onSearchFailed();
                    }
                    if (reconnectDialog != null && reconnectDialog.isShowing()) {
                        reconnectDialog.dismiss();
                    }
                }
            });
            reconnectDialog.setPositiveButton(R.string.label_bluetooth_reconnect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bluetoothHelper.isConnected()) {
                        connectOrScan(NfcActivity.this, true); // 开启搜索蓝牙设备
                    }
                    if (reconnectDialog != null && reconnectDialog.isShowing()) {
                        reconnectDialog.dismiss();
                    }
                    onConnectAttempt();
                }
            });
            if(reconnectDialog != null && !reconnectDialog.isShowing()){
                reconnectDialog.show();
            }
            if(connectDialog != null && connectDialog.isShowing()){
                connectDialog.dismiss();
            }
            if (nfcWarnDialog != null && nfcWarnDialog.isShowing()) {
                nfcWarnDialog.dismiss();
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Both run on the UI thread when cardHandler receives what 1 or 2 respectively.
     */
    protected abstract void onCardPresent();

    protected abstract void onCardAbsent();

    /**
     * Order: re-point the facade, check NFC (warning or foreground dispatch), rebuild the card
     * monitor, then clear paused, so checkNfcEnabled runs while paused is still true.
     */
    @Override
    protected void onResume() {
        LogUtils.error("onResume", getClass() + " onResume.......");
        bluetoothHelper.init(this, this, this);
        resetState();
        checkNfcEnabled();
        cardMonitor = CardMonitor.getInstance(this, tradeManager, cardHandler);
        paused = false;
        super.onResume();
    }

    /**
     * Reached when a search ends unconnected: a timeout with devices found or a search active, a
     * cancelled loading dialog, or the reconnect dialog's back button.
     */
    protected abstract void onSearchFailed();

    protected abstract void onScanStopped();

    protected abstract void onCardReaderReady();

    protected abstract void onConnectAttempt();

    /**
     * While true, onScanFinished skips auto-connect and a timeout goes to onSearchFailed instead
     * of the reconnect dialog.
     */
    protected abstract boolean isSearchActive();

    /**
     * showDlg becomes startScan's isAutoConnect, so true also creates the loading dialog.
     */
    public void connectOrScan(Context context, boolean showDlg) {
        if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
            startScan(context, showDlg);
        }
    }

    /**
     * Works only while a reader is connected. The first countdown tick is posted 3000 ms later,
     * and the dialog is not shown until that tick. Example with seconds 10: at 3 s it appears
     * showing 9, drops by one each second to 0 at 12 s, and the tick at 13 s disconnects and
     * dismisses; with seconds 0 the reader is disconnected at 3 s without the dialog ever showing.
     */
    public void showDisconnectDialog(String message, int seconds) {
        if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
            if(disconnectDialog != null && disconnectDialog.isShowing()){
                disconnectDialog.dismiss();
            }
            if (disconnectDialog == null) {
                disconnectDialog = new MessageDialog(this);
            }
            disconnectDialog.setTitle(R.string.gjk_bluetooth_dialog_info_devselect);
            View contentView = LayoutInflater.from(this).inflate(R.layout.bluetoothdisconnect, null);
            timerText = contentView.findViewById(R.id.timer);
            ((TextView) contentView.findViewById(R.id.msg)).setText(message);
            disconnectDialog.setCancelable(false);
            disconnectDialog.setCustomView(contentView);
            disconnectDialog.setMessageCentered(false);
            disconnectDialog.setTitleDrawable(R.drawable.common_dialog_title);
            disconnectDialog.setCancelable(false);
            disconnectDialog.setPositiveButton(R.string.gjk_bluetooth_dialog_disconnect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                        // The disconnect button drops the link at once and stops the countdown;
                        // the other button keeps the link and only stops the countdown.
                        bluetoothHelper.disconnect();
                    }
                    delayHandler.removeCallbacks(countdownTask);
                    if (disconnectDialog.isShowing()) {
                        disconnectDialog.dismiss();
                    }
                }
            });
            disconnectDialog.setNegativeButton(R.string.gjk_bluetooth_dialog_info_reconnect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (disconnectDialog.isShowing()) {
                        disconnectDialog.dismiss();
                    }
                    delayHandler.removeCallbacks(countdownTask);
                }
            });
            countdown = seconds;
            // Removing before posting keeps repeated calls from running two countdowns at once.
            delayHandler.removeCallbacks(countdownTask);
            delayHandler.postDelayed(countdownTask, 3000);
            if(reconnectDialog != null && reconnectDialog.isShowing()){
                reconnectDialog.dismiss();
            }
            if(connectDialog != null && connectDialog.isShowing()){
                connectDialog.dismiss();
            }
            if (nfcWarnDialog != null && nfcWarnDialog.isShowing()) {
                nfcWarnDialog.dismiss();
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Each run shows the dialog if needed, decrements countdown, updates the label and reposts
     * itself after 1000 ms; once countdown is 0 it disconnects and closes the dialog instead.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                if (disconnectDialog != null && !disconnectDialog.isShowing()) {
                    disconnectDialog.show();
                }
                countdown--;
                if (timerText != null) {
                    timerText.setText(countdown + "");
                }
                delayHandler.postDelayed(this, 1000);
            } else {
                if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                    bluetoothHelper.disconnect();
                }
                if (disconnectDialog != null && disconnectDialog.isShowing()) {
                    disconnectDialog.dismiss();
                }
            }
        }
    };

    /**
     * Stops any pending tick and hides the dialog; the Bluetooth link is left as it is.
     */
    public void cancelCountdown() {
        delayHandler.removeCallbacks(countdownTask);
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
    }

    /**
     * No-op without NFC hardware. With NFC on, foreground dispatch is enabled with the NDEF filter
     * and techLists; with NFC off, the warning appears only if lastErrorCode is not 1, dialogs are
     * allowed, no reader is connected, no loading, reconnect or connect dialog is up and no scan
     * is running.
     */
    private void checkNfcEnabled() {
        if (nfcAdapter != null) {
            // The hint appears when lastStatus is 2, dialogs are allowed and the CommonUtils
            // device-model check matches.
            if (TkbApplication.lastStatus == 2 && shouldShowDialogs() && CommonUtils.isMi5Device()) {
                showOptionDialog(getString(R.string.gjk_label_hint), getString(R.string.gjk_label_nfc_warn_mi5),
                        true, getString(R.string.label_i_know), false, "", false, "", new OptionSelectListener() {
                            @Override
                            public void onOptionSelected(int which) {
                                // Only the confirm button is configured, so any choice sets
                                // lastStatus to 1 and the hint is not shown again on later
                                // resumes.
                                TkbApplication.lastStatus = 1;
                            }
                        });
            }
            if (!nfcAdapter.isEnabled()) {
                if (TkbApplication.lastErrorCode != 1 && shouldShowDialogs()) {
                    if ((bluetoothHelper == null || !bluetoothHelper.isConnected()) &&
                            (loadingDialog == null || !loadingDialog.isShowing()) &&
                            (reconnectDialog == null || !reconnectDialog.isShowing()) &&
                            (connectDialog == null || !connectDialog.isShowing()) &&
                            !scanning) {
                        // 未开启 nfc功能提示跳入系统设置页面
                        if (nfcWarnDialog != null && nfcWarnDialog.isShowing()) {
                            nfcWarnDialog.dismiss();
                        }
                        if (nfcWarnDialog == null) {
                            nfcWarnDialog = new MessageDialog(this);
                        }
                        nfcWarnDialog.setTitle(R.string.gjk_label_hint);
                        nfcWarnDialog.setMessage(R.string.gjk_label_nfc_warn);
                        nfcWarnDialog.setPositiveButton(R.string.label_yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // After the user returns from settings, the next onResume runs
                                // this check again and enables dispatch if NFC is now on.
                                openNfcSettings();
                                if (nfcWarnDialog.isShowing()) {
                                    nfcWarnDialog.dismiss();
                                }
                            }
                        });
                        nfcWarnDialog.setNegativeButton(R.string.label_no, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (nfcWarnDialog.isShowing()) {
                                    nfcWarnDialog.dismiss();
                                }
                            }
                        });
                        if(!nfcWarnDialog.isShowing()){
                            nfcWarnDialog.show();
                        }
                        if(reconnectDialog != null && reconnectDialog.isShowing()){
                            reconnectDialog.dismiss();
                        }
                        if(connectDialog != null && connectDialog.isShowing()){
                            connectDialog.dismiss();
                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                }
            } else {
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
            }
        }
    }

    /**
     * Each inner array names one technology, so a tag exposing any single one of these matches
     * foreground dispatch.
     */
    static final String[][] techLists = new String[][]{{IsoDep.class.getName()},
            {NfcA.class.getName()},
            {NfcB.class.getName()},
            {MifareClassic.class.getName()},
            {NfcV.class.getName()},
            {NfcF.class.getName()}};

    /**
     * Older versions fall back to the general wireless settings screen.
     */
    void openNfcSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Dispatched tag intents arrive here, but their content is not read; while no reader is
     * connected the user gets the connect dialog and a Bluetooth-only toast.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 判断蓝牙模式
        if (bluetoothHelper != null && !bluetoothHelper.isConnected()) {
            showConnectDialog(getString(R.string.gjk_input_swiping_card_tishi), getString(R.string.gjk_info_dialog_mes_nfclist_1));
            ToastUtils.show(this, getString(R.string.label_only_supports_bluetooth));
        }
    }

    @Override
    protected void onPause() {
        LogUtils.error("onPause", getClass() + " onPause.......");
        if (nfcAdapter != null) {
            // Foreground dispatch has to be turned off before the activity pauses; onResume
            // enables it again through checkNfcEnabled.
            nfcAdapter.disableForegroundDispatch(this);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // The loading dialog stays open while a scan is running, so the search is still
            // visible when the activity resumes.
            if(!scanning){
                loadingDialog.dismiss();
            }
        }
        paused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reuses one dialog; a null title or message keeps the previous text. The confirm button uses
     * positiveText, while the neutral and negative buttons take their labels from fixed string
     * resources and report 2 and 3.
     */
    public void showOptionDialog(String title, String message, boolean positive, String positiveText, boolean neutral, String neutralText, boolean negative, String negativeText, final OptionSelectListener listener) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this);
        } else if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        if (title != null)
            messageDialog.setTitleText(title);
        if (message != null)
            messageDialog.setMessage(message);
        messageDialog.setCancelable(false);
        if (positive) {
            messageDialog.setConfirmButton(positiveText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(1);
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }
                    }
                }
            });
        }
        if (neutral) {
            messageDialog.setPositiveButton(R.string.ignore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(2);
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }
                    }
                }
            });
        }
        if (negative) {
            messageDialog.setNegativeButton(R.string.label_exc_btn_process, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(3);
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }
                    }
                }
            });
        }
        if(!messageDialog.isShowing()){
            messageDialog.show();
        }
    }

    /**
     * which is 1 for the confirm button, 2 for the neutral one and 3 for the negative one.
     */
    public interface OptionSelectListener {
        void onOptionSelected(int which);
    }

    protected abstract boolean shouldShowDialogs();
    /**
     * Result of the bindService call in onCreate.
     */
    boolean serviceBound;
    /**
     * The same instance is passed to bindService in onCreate and to unbindService in onDestroy;
     * onServiceConnected turns the binder into a CardService proxy with Stub.asInterface.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cardService = CardService.Stub.asInterface(service);
            Log.e(TAG, "onServiceConnected: " + cardService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Removes any pending countdown tick so it cannot run after destruction, then releases the
     * service binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        delayHandler.removeCallbacks(countdownTask);
        unbindService(serviceConnection);
    }
}
