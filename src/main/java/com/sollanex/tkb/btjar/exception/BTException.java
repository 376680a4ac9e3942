/*
 * Checked exception for Bluetooth scan and connect failures, carrying an int code from the
 * constants below so listeners can branch on the cause instead of parsing the message.
 */
package com.sollanex.tkb.btjar.exception;

/**
 * 蓝牙扫描连接过程中的错误
 * 
 */
public class BTException extends Exception {
	/**
	 * SDK版本<18时不支持BLUETOOTH_LE
	 */
	public static final int BLUETOOTH_ERROR_CODE_1000 = 1000;

	public static final int BLUETOOTH_ERROR_CODE_1001 = 1001;
	/**
	 * 蓝牙未打开
	 */
	public static final int BLUETOOTH_ERROR_CODE_1002 = 1002;
	/**
	 * 未初始化appContext
	 */
	public static final int BLUETOOTH_ERROR_CODE_1003 = 1003;

	public static final int BLUETOOTH_ERROR_CODE_1004 = 1004;

	/**
	 * Not final, since setErrorCode can replace it. BluetoothScanner uses 1000 when BLE is
	 * unsupported, 1002 when the adapter cannot be switched on and 1003 when the app context is
	 * missing.
	 */
	private int errorCode;

	/**
	 * The error code is an int, one of the BLUETOOTH_ERROR_CODE constants.
	 */
	public BTException(int _errorCode) {
		this.errorCode = _errorCode;
	}

	public BTException(String message, int _errorCode) {
		super(message);
		this.errorCode = _errorCode;
	}

	public BTException(String message, Throwable cause, int _errorCode) {
		super(message, cause);
		this.errorCode = _errorCode;
	}

	public BTException(Throwable cause, int _errorCode) {
		super(cause);
		this.errorCode = _errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
