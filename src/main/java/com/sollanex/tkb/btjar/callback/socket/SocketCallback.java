/*
 * Receives a connected Bluetooth socket together with its device bean.
 */
package com.sollanex.tkb.btjar.callback.socket;

import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

public interface SocketCallback {
    void onSocketConnected(ScanDeviceBean sdb, BluetoothSocket socket);
}
