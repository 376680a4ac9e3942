/*
 * Declares the hooks a card-reading screen adds to BaseCardFragment. They cover data setup, reader
 * readiness, trade completion, cancellation, timeout, connection errors and reset.
 */
package com.sydatro.plug.ui;

import android.os.Bundle;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;

public abstract class BaseCardFragment2 extends BaseCardFragment {
    /**
     * CardReadFragment2 sets this to 0 when the Bluetooth facade is connected and to 1 otherwise.
     */
    public int readerMode = 1;

    protected abstract void onInitData(Bundle data, BluetoothFacade bluetoothFacade);

    protected abstract void onCardReaderReady(BluetoothFacade bluetoothFacade);

    protected abstract void onTradeFinished();

    protected abstract boolean isDebugMode();

    protected abstract void onCancelled();

    protected abstract void onTimeout();

    protected abstract void showBluetoothReading();

    protected abstract void onConnectError();

    protected abstract void onReset();

    public BaseCardFragment2() {

    }
}
