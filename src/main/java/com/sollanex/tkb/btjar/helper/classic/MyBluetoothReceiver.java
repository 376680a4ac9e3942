/*
 * Turns Bluetooth broadcasts into scan callbacks. Discovered devices go through ScanDeviceManager
 * to the ResultCallback, while disconnects and bond changes go to the ScanCallback. Each broadcast
 * is wrapped in a ScanDeviceBean and logged first; actions without a branch below, such as
 * connection-state and ACL-connected, are only logged.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollanex.tkb.btjar.callback.ResultCallback;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.util.LogUtil;
import com.sollanex.tkb.btjar.util.ScanDeviceManager;
import com.sollanex.tkb.btjar.util.StoragePaths;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

public class MyBluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = MyBluetoothReceiver.class.getSimpleName();
    private static String defaultName = "";
    private ResultCallback listener;
    private ScanCallback callback;

    public MyBluetoothReceiver(ResultCallback listener, ScanCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Lets the scanner change the result listener on a later start without registering a new
     * receiver.
     */
    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        ScanDeviceBean bean = new ScanDeviceBean(device);
        LogUtil.log(TAG + ":" + device.getName() + ":" + device.getAddress());
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (this.listener != null) {
                // A result is delivered only when addDevice returns false; the listener then gets
                // the whole scannedDevices list together with this bean.
                if (!ScanDeviceManager.addDevice(bean)) {
                    /*
                     * 低于安卓4.3时，将低功耗蓝牙设备过滤掉
                     */
                    if(StoragePaths.getSdkVersion()<18&& ScanDeviceManager.isBleDevice(bean)){
                        return;
                    }
                    listener.onScanFinished(
                            ScanDeviceManager.scannedDevices, bean, null);
                }
            }
        }
        // These are separate ifs rather than else-if, but each intent carries one action, so at
        // most one branch runs.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (device == null) {
                return;
            }
            if (this.callback != null) {
                this.callback.onDisconnected(bean);
            }
        }
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            if (device == null) {
                return;
            }
            // Bond changes for devices that report no name are dropped before any callback.
            if (device.getName() == null) {
                return;
            }
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    if (this.callback != null) {
                        this.callback.onPairing(bean);
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    if (this.callback != null) {
                        this.callback.onPaired(bean);
                    }
                    break;
                // A lost bond is reported through onDisconnected, the same call used for an ACL
                // disconnect, so listeners cannot tell the two apart.
                case BluetoothDevice.BOND_NONE:
                    if (this.callback != null) {
                        this.callback.onDisconnected(bean);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
