/*
 * Holds one scan result: the Bluetooth device, plus signal strength and raw advertisement bytes
 * when it came from a BLE scan, with a flag telling which kind of device it is.
 */
package com.sollanex.tkb.btjar.bean;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class ScanDeviceBean implements Serializable {
	private BluetoothDevice device;

	private int rssi;

	private byte[] scanRecord;

	/**
	 * Only the three-argument constructor or setIsBle makes this true; the other two constructors
	 * leave it false.
	 */
	private boolean ble = false;

	public ScanDeviceBean() {

	}

	/**
	 * Without rssi or scan record the bean counts as classic; rssi stays 0 and scanRecord null.
	 */
	public ScanDeviceBean(BluetoothDevice _device) {
		this.device = _device;
		ble = false;
	}

	/**
	 * 一旦设备为BLT4.0以上, 此自定义类必须要有scanRecord才合理
	 */
	public ScanDeviceBean(BluetoothDevice _device, int _rssi, byte[] _scanRecord) {
		this.device = _device;
		this.rssi = _rssi;
		this.scanRecord = _scanRecord;
		// BluetoothScanner.connectDevice reads this flag to choose between the BLE and the classic
		// channel.
		ble = true;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public byte[] getScanRecord() {
		return scanRecord;
	}

	public void setScanRecord(byte[] scanRecord) {
		this.scanRecord = scanRecord;
	}

	public boolean isBle() {
		return ble;
	}

	public void setIsBle(boolean ble) {
		this.ble = ble;
	}
}
