/*
 * Wraps the shared Bluetooth facade in a single reader object whose methods send fixed commands or
 * commands given by the caller. Each method is synchronized on that one instance, so commands from
 * different threads never interleave. When the facade is missing or disconnected, no command is
 * sent. Facade exceptions are rethrown as the plug's CardException, with the same error code and a
 * message looked up from CardChannel by that code and messageId.
 */
package com.sydatro.plug.card.reader;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.card.CardChannel;

public class CardReader {

  private static CardReader instance = null;
  public BluetoothFacade helper;

  private CardReader(BluetoothFacade facade) {
    this.helper = facade;
  }

  /**
   * The facade from the first call is the only one kept; later arguments are ignored.
   */
  public static CardReader getInstance(BluetoothFacade facade) {
    if (instance == null) {
      instance = new CardReader(facade);
    }
    return instance;
  }

  /**
   * Returns true when nothing was sent because the facade is not connected, and false only when
   * the facade throws.
   */
  public synchronized boolean resetCard(int messageId) {
    boolean operationSuccess = true;
    if (helper != null && helper.isConnected()) {
      try {
        helper.sendCommand("62", 3000, false);
      } catch (CardException e) {
        operationSuccess = false;
      }
    }
    return operationSuccess;
  }

  public synchronized boolean selectCard(int messageId) {
    boolean operationSuccess = true;
    if (helper != null && helper.isConnected()) {
      try {
        helper.sendCommand("6e", 3000, false);
      } catch (CardException e) {
        operationSuccess = false;
      }
    }
    return operationSuccess;
  }

  /**
   * Returns null when the facade is not connected, and otherwise returns the facade's response
   * string.
   */
  public synchronized String readCardNo(int messageId) throws com.sydatro.plug.exception.CardException {
    String response = null;
    if (helper != null && helper.isConnected()) {
      try {
        response = helper.sendCommand("62", 3000, false);
      } catch (CardException e) {
        throw new com.sydatro.plug.exception.CardException(e.getErrorCode(), CardChannel.getErrorMessage(e.getErrorCode(), messageId));
      }
    }
    return response;
  }

  public synchronized String readCardData(int messageId) throws com.sydatro.plug.exception.CardException {
    String response = null;
    if (helper != null && helper.isConnected()) {
      try {
        response = helper.sendCommand("6A01", 3000, false);
      } catch (CardException e) {
        throw new com.sydatro.plug.exception.CardException(e.getErrorCode(), CardChannel.getErrorMessage(e.getErrorCode(), messageId));
      }
    }
    return response;
  }

  /**
   * timeout and finalOnly are passed to the facade unchanged; callers get null while it is
   * disconnected.
   */
  public synchronized String sendCommand(String command, int timeout, boolean finalOnly, int messageId) throws com.sydatro.plug.exception.CardException {
    String response = null;
    if (helper != null && helper.isConnected()) {
      try {
        response = helper.sendCommand(command, timeout, finalOnly);
      } catch (CardException e) {
        throw new com.sydatro.plug.exception.CardException(e.getErrorCode(), CardChannel.getErrorMessage(e.getErrorCode(), messageId));
      }
    }
    return response;
  }
}
