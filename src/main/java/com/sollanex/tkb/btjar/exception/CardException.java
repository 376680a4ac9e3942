/*
 * Checked exception for card connection and read/write failures, carrying a string code;
 * BluetoothScanner.sendCommand throws it with code "9999" when no channel is connected.
 */
package com.sollanex.tkb.btjar.exception;

/**
 * 
 * 连接或读写卡过程中的异常
 * 
 */
public class CardException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike BTException, the code here is a string, which ErrorCodes turns into a message.
	 */
	private String errorCode;

	public CardException(String _errorCode, String message) {
		super(message);
		this.errorCode = _errorCode;
	}

	public CardException(String message, Throwable cause, String _errorCode) {
		super(message, cause);
		this.errorCode = _errorCode;
	}

	public CardException(Throwable cause, String _errorCode) {
		super(cause);
		this.errorCode = _errorCode;
	}

	public CardException(String _errorCode) {
		super();
		this.errorCode = _errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
