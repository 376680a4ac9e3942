/*
 * Runs a BLE scan through one shared BleScanner and passes results to a ResultCallback. startScan
 * stores the listener and checks in turn for the BLE system feature, a Bluetooth adapter and that
 * Bluetooth is on, reporting a failure through onScanFinished with a BTException. It then starts
 * the scan whenever an adapter is held. Each result is wrapped in a ScanDeviceBean and given to
 * ScanDeviceManager, and the listener is called only when addDevice returns false.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.callback.ResultCallback;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.util.AppContextUtil;
import com.sollanex.tkb.btjar.util.ScanDeviceManager;

@SuppressLint("NewApi")
public class BleScanner {
    /**
     * The implementation by singleton pattern
     */
    private static BleScanner instance;

    /**
     * 扫描持续时间（秒）
     */
    private static int scanDurationSeconds = 15;
    private BluetoothAdapter adapter;

    /**
     * 扫描回调
     */
    public ResultCallback listener;

    private BluetoothAdapter.LeScanCallback scanCallback;

    private BleScanner() {
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device,
                    int rssi, byte[] scanRecord) {
                // The listener receives the shared scannedDevices list, the device that caused the
                // call and a null exception.
                ScanDeviceBean sd = new ScanDeviceBean(device, rssi, scanRecord);

                // 添加设备，addDevice返回false时回调
                if (!ScanDeviceManager.addDevice(sd)) {

                    if (listener != null) {
                        listener.onScanFinished(ScanDeviceManager.scannedDevices, sd, null);

                    }
                }
            }
        };
    }

    public static BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    private void checkAvailability() {
        if (!AppContextUtil.getContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (listener != null) {
                listener.onScanFinished(null, null, new BTException("手机不支持蓝牙ble", BTException.BLUETOOTH_ERROR_CODE_1000));
            }
        } else {
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) AppContextUtil.getContext().
                            getSystemService(Context.BLUETOOTH_SERVICE);
            // adapter is assigned only on this branch, so on a phone without the BLE feature it
            // keeps its earlier value.
            adapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (adapter == null) {
                if (listener != null) {
                    listener.onScanFinished(null, null, new BTException("手机不支持蓝牙", BTException.BLUETOOTH_ERROR_CODE_1001));
                }
            } else {
                // A disabled adapter is reported but stays non-null, so startScan still calls
                // startLeScan afterwards.
                if (!adapter.isEnabled()) {
                    if (listener != null) {
                        listener.onScanFinished(null, null, new BTException("蓝牙未开启", BTException.BLUETOOTH_ERROR_CODE_1002));
                    }
                }
            }
        }
    }

    public void startScan(ResultCallback listener) {
        this.listener = listener;
        checkAvailability();

        if (adapter != null) {
            adapter.startLeScan(scanCallback);
        }
    }

    /**
     * stopLeScan is given the same scanCallback instance the constructor created and startScan
     * used.
     */
    public void stopScan() {
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }
}
