/*
 * Discovers classic Bluetooth devices. start registers one shared MyBluetoothReceiver on the
 * application context, then asks the default adapter to begin discovery. The receiver and its
 * registrations are made on the first start only; later starts just swap in the new ResultCallback
 * and keep the ScanCallback from the first start. Results arrive through the receiver's callbacks,
 * not as return values.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.sollanex.tkb.btjar.callback.ResultCallback;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.util.AppContextUtil;

public class BluetoothScanner {

    private static BluetoothScanner instance;
    /**
     * This is the default adapter, which may be null on a device without Bluetooth; both discovery
     * methods then do nothing.
     */
    private BluetoothAdapter adapter;

    private IntentFilter foundFilter = null;
    private IntentFilter stateFilter = null;
    private MyBluetoothReceiver receiver;

    private BluetoothScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothScanner getInstance() {
        if (instance == null) {
            instance = new BluetoothScanner();
        }
        return instance;
    }

    private void registerReceivers(ResultCallback resultCallback, ScanCallback callback) {
        // Taken before the receiver is created, because after that the null test could no longer
        // tell a first call apart.
        boolean firstStart = receiver == null;
        if (receiver == null) {
            receiver = new MyBluetoothReceiver(resultCallback, callback);
        } else {
            // Only the ResultCallback is replaced; the callback argument is ignored on later
            // calls.
            receiver.setListener(resultCallback);
        }

        // Register for broadcasts on BluetoothDevice discovery broadcast intents
        if (foundFilter == null) {
            foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            AppContextUtil.getContext().registerReceiver(receiver, foundFilter);
        }

        if (stateFilter == null) {
            stateFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            AppContextUtil.getContext().registerReceiver(receiver, stateFilter);
        }

        // Like the two above, the ACL and bond actions are registered on the first start only, so
        // each broadcast reaches the receiver once.
        if (!firstStart) {
            return;
        }
        IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter bondChagnedFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppContextUtil.getContext().registerReceiver(receiver, aclConnectedFilter);
        AppContextUtil.getContext().registerReceiver(receiver, aclDisconnectedFilter);
        AppContextUtil.getContext().registerReceiver(receiver, bondChagnedFilter);
    }

    public void start(ResultCallback resultCallback, ScanCallback callback) {
        registerReceivers(resultCallback, callback);
        // will call start discovery.
        startDiscovery();
    }

    public void stopDiscovery() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    public void startDiscovery() {
        // Skipped while discovery is already running, so calling start again does not restart it.
        if (adapter != null && !adapter.isDiscovering()) {
            adapter.startDiscovery();
        }
    }

}
