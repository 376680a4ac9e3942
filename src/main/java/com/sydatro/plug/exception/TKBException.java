/*
 * Root checked exception of the plug's exception types; its four constructors pass the message and
 * cause straight to Exception.
 */
package com.sydatro.plug.exception;

public class TKBException extends Exception {

  private static final long serialVersionUID = 1L;

  public TKBException() {
    super();
  }

  public TKBException(String message) {
    super(message);
  }

  public TKBException(String message, Throwable cause) {
    super(message, cause);
  }

  public TKBException(Throwable cause) {
    super(cause);
  }
}
