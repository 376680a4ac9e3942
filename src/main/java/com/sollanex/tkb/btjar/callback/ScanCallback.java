/*
 * Listener for per-device Bluetooth events: discovery, scan errors, connection, disconnection,
 * received data and pairing.
 */
package com.sollanex.tkb.btjar.callback;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

public interface ScanCallback {

    void onDeviceFound(ScanDeviceBean device);

    void onScanError(BTException e);

    void onConnected(ScanDeviceBean device);

    void onDisconnected(ScanDeviceBean device);

    void onDataReceived(ScanDeviceBean device);

    void onPaired(ScanDeviceBean device);

    /**
     * The only optional method: its empty default lets implementers ignore the pairing-in-progress
     * event.
     */
    default void onPairing(ScanDeviceBean device) {
    }

}
