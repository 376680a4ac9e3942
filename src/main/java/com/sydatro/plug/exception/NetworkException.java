/*
 * Checked network failure that carries only a message.
 */
package com.sydatro.plug.exception;

public class NetworkException extends TKBException {

  private static final long serialVersionUID = 1L;

  public NetworkException(String message) {
    super(message);
  }
}
