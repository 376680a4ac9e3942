/*
 * Opens an RFCOMM socket to the chosen device and reports the outcome. The socket goes first to
 * the SocketCallback, which is the card reader, and then onDeviceFound goes to the ScanCallback.
 * If no socket object could be created, only onScanError(null) is reported.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.callback.socket.SocketCallback;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectThread extends Thread {

	private BluetoothSocket socket;
	DeviceSocketFactory deviceSocketFactory;
	ExecutorService executor;
	int sdkVersion;
	private ScanDeviceBean bean;
	private ScanCallback scanCallback;
	private SocketCallback cardReader;
	String threadName = "thread";
	String serviceUuid = "00001101-0000-1000-8000-00805F9B34FB";
	boolean started = false;

	public ConnectThread(ScanDeviceBean bean, ScanCallback scanCallback, SocketCallback cardReader) {
		this.bean = bean;
		// Throws NullPointerException here when the bean's device is null, because
		// DeviceSocketFactory rejects null.
		deviceSocketFactory = new DeviceSocketFactory(this.bean.getDevice());
		executor = Executors.newFixedThreadPool(2);
		sdkVersion = Build.VERSION.SDK_INT;
		this.scanCallback = scanCallback;
		this.cardReader = cardReader;
	}

	@Override
	public void run() {

		if (socket == null) {
			// Both paths use the same service UUID; the SDK level only picks the secure or the
			// insecure variant.
			if (sdkVersion < 10) {
				try {
					Log.e(threadName, "uuid-->createRfcommSocketToServiceRecord");
					socket = deviceSocketFactory.createRfcommSocket(UUID.fromString(serviceUuid));
					socket.connect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					socket = deviceSocketFactory.createInsecureRfcommSocket(UUID.fromString(serviceUuid));
					socket.connect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (socket != null) {

			if (this.cardReader != null) {
				// The reader gets the socket first, so it already holds it when onDeviceFound
				// runs.
				this.cardReader.onSocketConnected(bean, socket);
			}

			if (this.scanCallback != null) {
				this.scanCallback.onDeviceFound(bean);
			}
		} else {
			if (this.scanCallback != null) {
				this.scanCallback.onScanError(null);
			}
		}
	}

}
