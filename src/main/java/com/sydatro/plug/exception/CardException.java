/*
 * Checked card error that carries an error code alongside its message; CardMonitor compares this
 * code with "9999".
 */
package com.sydatro.plug.exception;

public class CardException extends TKBException {

  private static final long serialVersionUID = 1L;

  private String errorCode;

  public CardException(String errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
