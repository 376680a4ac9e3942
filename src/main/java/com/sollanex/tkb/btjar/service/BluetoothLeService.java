/*
 * Bound Android service that owns the GATT callback for a BLE card reader, while connection
 * handling is delegated to the BleCardHelper singleton. A client binds, calls initialize to obtain
 * the helper, then calls connect with a device address, which passes this class's callback along;
 * disconnect and close also go to the helper. When connected, the callback starts service
 * discovery. After discovery it enables notifications on every notifying characteristic. Each
 * notification is fed to the helper and rebroadcast as a hex string, and state changes leave as
 * broadcast Intents carrying the action constants below.
 */
package com.sollanex.tkb.btjar.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sollanex.tkb.btjar.helper.ble.BleCardHelper;
import com.sollanex.tkb.btjar.helper.ble.BleGattUuids;
import com.sollanex.tkb.btjar.util.HexCodec;
import com.sollanex.tkb.btjar.util.LogUtil;

import java.util.UUID;

/**
 * 管理与BLE读卡器GATT服务的连接，连接状态和收到的数据以广播通知BleChannel，
 * 通知数据交给BleCardHelper拼包
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers must filter on these exact action strings to get this service's broadcasts.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private final IBinder binder = new LocalBinder();

    private BleCardHelper cardHelper;

    /**
     * Android delivers these callbacks on a Bluetooth binder thread, not the main thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // States other than connected and disconnected, such as connecting, are ignored. The
            // connected broadcast goes out before discovery is requested, and the log line carries
            // discoverServices' boolean result.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                LogUtil.log(TAG, "Connected to GATT server, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.log(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a log line is written and no broadcast is sent, so listeners waiting
            // for the discovered action receive nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 打开所有可通知特征的通知，读卡器的应答以通知方式返回
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            setCharacteristicNotification(gatt, characteristic);
                        }
                    }
                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                LogUtil.log(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The pending flag is cleared whatever the status, so a failed write counts as
            // finished too.
            cardHelper.writePending = false;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The helper gets the characteristic before the broadcast is sent, and the hex copy is
            // taken from the same value.
            cardHelper.onDataReceived(characteristic);
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, HexCodec.toHexString(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same LocalBinder, whose getService hands in-process callers
        // this instance.
        return binder;
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Enabling notifications locally only routes them to this callback. The device starts
        // sending them once the client configuration descriptor has been written with
        // ENABLE_NOTIFICATION_VALUE.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(BleGattUuids.clientConfigUuid));
        // A characteristic without that descriptor gets the local enable only.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // cardHelper stays null until this runs, so connect, disconnect and close all need
        // initialize to have run first.
        cardHelper = BleCardHelper.getInstance(getApplicationContext());
        return cardHelper.initialize();
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     */
    public boolean connect(final String address) {
        // gattCallback is handed to the helper so that connection events report back to this
        // service; the helper's result is returned unchanged.
        return cardHelper.connect(address, gattCallback);
    }

    public void disconnect() {
        cardHelper.disconnect();
    }

    public void close() {
        cardHelper.close();
    }
}
