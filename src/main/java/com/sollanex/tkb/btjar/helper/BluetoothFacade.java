/*
 * Singleton front for the app: each method shown forwards straight to the BluetoothScanner
 * singleton, which runs the timed search, picks the BLE or classic channel and relays events back.
 * Call init with the activity and both callbacks before startScan or connectDevice, because the
 * scanner posts its callbacks through that activity and reports scan failures through the progress
 * listener. Apart from the scanner reference and the public ready flag, the facade keeps no state
 * of its own.
 */
package com.sollanex.tkb.btjar.helper;

import android.app.Activity;

import com.sollanex.tkb.btjar.callback.ResultCallback;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;

/**
 * 蓝牙搜索连接流程总控, 所有的回调结果都在UI Thread
 *
 */
public class BluetoothFacade {
	private BluetoothScanner scanner;

	private static BluetoothFacade instance;

	public boolean ready;

	private BluetoothFacade() {
		scanner = BluetoothScanner.getInstance();
	}

	/**
	 * Created lazily on the first call with no locking; later calls return the same object.
	 */
	public static BluetoothFacade getInstance() {
		if (instance == null) {
			instance = new BluetoothFacade();
		}
		return instance;
	}

	/**
	 * Registers the activity and callbacks; call it before startScan.
	 */
	public BluetoothFacade init(Activity activity,
			ResultCallback progressListener, ScanCallback scanCallback) {
		// init
		if (scanner != null) {
			// Returns the facade itself so init can be chained straight into startScan.
			scanner.init(activity, progressListener, scanCallback);
		}
		return instance;
	}

	/**
	 * 如果已经有之前扫描Id的连接, 会即使清空记忆
	 * 
	 * @param timeout
	 *            搜索秒数
	 * @param initUseBle
	 *            首选搜索BLE设备
	 */
	public void startScan(int timeout, boolean initUseBle) {
		// A timeout of zero or less becomes 10 seconds; the search runs on the scanner's
		// one-second countdown, so this call returns at once.
		scanner.startScan(timeout, initUseBle);
	}

	/**
	 * 连接某个蓝牙Id
	 * 
	 * @param bean
	 */
	public void connectDevice(final ScanDeviceBean bean) {
		// Returns immediately; the connection is made on a separate thread and its outcome arrives
		// through the ScanCallback.
		scanner.connectDevice(bean);
	}

	/**
	 * 是否已经建立连接
	 */
	public boolean isConnected() {
		return scanner.isConnected();
	}

	/**
	 * 与蓝牙设备断开连接
	 */
	public void disconnect() {
		scanner.disconnect();
	}

	/**
	 * 停止扫描蓝牙设备
	 */
	public void stopScan() {
		scanner.stopScan();
	}

	/**
	 * 蓝牙适配器是否打开
	 */
	public boolean isAdapterOn() {
		return scanner.isAdapterOn();
	}

	/**
	 * 打开蓝牙
	 */
	public boolean enableBluetooth() {
		return scanner.enableBluetooth();
	}

	/**
	 * 蓝牙是否已打开
	 */
	public boolean isBluetoothEnabled() {
		return scanner.isBluetoothEnabled();
	}

	/**
	 * 如果与蓝牙设备连接成功, 返回最后连接的蓝牙设备
	 * 
	 * @return ScanDeviceBean
	 */
	public ScanDeviceBean getConnectedDevice() {
		// Null whenever neither channel reports a connection.
		return scanner.getConnectedDevice();
	}

	/**
	 * 发送命令, 此处的caller可以是蓝牙BLE, 也可以是经典蓝牙
	 * 
	 * @throws CardException
	 */
	public String sendCommand(String command, int timeout, boolean isRawCommand)
			throws CardException {
		// The BLE channel is tried before the classic one; with neither connected this throws
		// CardException code "9999".
		return scanner.sendCommand(command, timeout, isRawCommand);
	}

	/**
	 * 返回单例对象
	 */
	public BluetoothFacade getSingleton() {
		// Since it is called on an instance, instance is already set and this returns the same
		// object as getInstance.
		return instance;
	}
}
