package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.service.BluetoothLeService;
import com.sollanex.tkb.btjar.util.AppContextUtil;
import com.sollanex.tkb.btjar.util.ErrorCodes;

/**
 * 与BLE设备通信的通道
 *
 */
public class BleChannel {

    /**
     * The implementation by singleton pattern
     */
    private static volatile BleChannel instance;

    /**
     * Service for managing connection and data communication with a GATT
     * server hosted on a given Bluetooth LE device.
     */
    private BluetoothLeService leService;
    /**
     * Fallback state for isConnected, used only while cardHelper or its manager is not yet set.
     */
    private boolean connected;

    /**
     * 要连接的device
     */
    public ScanDeviceBean device;

    /**
     * 处理scan过程中的各种回调
     */
    private ScanCallback listener;

    /**
     * To manage the lifecycle
     */
    private ServiceConnection serviceConnection;

    private BleCardHelper cardHelper;

    /**
     * Handles various events fired by the Service. <br>
     * ACTION_GATT_CONNECTED: connected to a GATT server. <br>
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server. <br>
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services. <br>
     * ACTION_DATA_AVAILABLE: received data from the device. This can be a
     * result of read or notification operations.
     * <p>
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // Keeps isConnected answering before the service has been bound.
                connected = true;
                listener.onDeviceFound(device);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                listener.onConnected(device);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // no action
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA") != null) {
                    String msg = intent.getStringExtra(
                            "com.example.bluetooth.le.EXTRA_DATA");
                }
            }
        }
    };

    public static BleChannel

    getInstance() {
        if (instance == null) {
            synchronized (BleChannel.class) {
                if (instance == null) {
                    instance = new BleChannel();
                }
            }
        }
        return instance;
    }

    /**
     * connect to device
     *
     * @param device,必须具有address属性
     * @param listener
     */
    public void connect(ScanDeviceBean device, ScanCallback listener) {
        this.listener = listener;

        // The device must carry a BluetoothDevice with an address, otherwise nothing is registered
        // or bound. The listener is stored even then.
        if (device != null && device.getDevice().getAddress() != null) {
            this.device = device;
            unbindService();

            try {
                // The receiver is registered again on every connect, after unbindService dropped
                // the earlier binding and registration. A registration failure is only logged,
                // and binding still proceeds.
                AppContextUtil.getContext().registerReceiver(
                        gattReceiver, createIntentFilter());
            } catch (Exception e) {
                e.printStackTrace();
            }

            bindService();
        }
    }

    /**
     * disconnect device
     */
    public void disconnect() {
        if (leService != null) {
            leService.disconnect();
        }
    }

    /**
     * Release resources
     */
    public void release() {
        if (leService != null) {
            leService.close();
        }
    }

    /**
     * 发送apdu
     *
     * @param data
     * @return
     * @throws CardException
     */
    public String sendApdu(String data, int sendTime, boolean isRawCmd) throws CardException {
        if (!isConnected()) {
            throw new CardException("-1", "未连接设备");
        }

        try {
            // sendFrames reads the command's first byte as its sequence value, so at least 2 hex
            // chars are required.
            if (data == null || data.length() < 2) {
                throw new CardException("1007", ErrorCodes.getMessage("1007"));
            }
            // cardHelper is set only in onServiceConnected, after the service has bound.
            return cardHelper.sendApdu(data, sendTime, isRawCmd);
        } catch (CardException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unbinds from the service.
     */
    public void unbindService() {
        try {
            if (serviceConnection != null) {
                Context ctx = AppContextUtil.getContext();
                // serviceConnection is kept, so a later bindService call replaces it.
                ctx.unbindService(serviceConnection);
                leService = null;
                ctx.unregisterReceiver(gattReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public boolean isConnected() {
        // Prefers the live GATT state from BluetoothManager over the broadcast flag.
        if (cardHelper != null && cardHelper.bluetoothManager != null && device != null) {
            return cardHelper.bluetoothManager.
                    getConnectionState(device.getDevice(), BluetoothProfile.GATT) ==
                    BluetoothProfile.STATE_CONNECTED;
        } else {
            return connected;
        }
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    /**
     * Code to manage Service lifecycle.
     */
    private void bindService() {
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                leService = ((BluetoothLeService.LocalBinder) service).getService();
                // cardHelper is created even if initialization fails. The connect attempt is
                // skipped then.
                boolean initialized = leService.initialize();
                cardHelper = BleCardHelper.getInstance(AppContextUtil.getContext()
                        .getApplicationContext());

                // Automatically connects to the device upon successful start-up
                // initialization.
                if (initialized) {
                    // Connects to the device from the most recent connect call.
                    leService.connect(device.getDevice().getAddress());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                leService = null;
            }
        };
        Intent gattServiceIntent = new Intent(AppContextUtil.getContext(), BluetoothLeService.class);
        Context ctx = AppContextUtil.getContext();
        // BIND_AUTO_CREATE starts the service if it is not running.
        ctx.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
