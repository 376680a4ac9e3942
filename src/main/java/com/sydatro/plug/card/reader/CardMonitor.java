/*
 * Polls a Bluetooth card reader on a schedule and sends one notification each time a card becomes
 * ready. getInstance creates one shared monitor and rebinds its listener and handler on every
 * call. start schedules the polling task, which asks the manager whether a card is ready. When
 * that answer changes from false to true, the task sets the facade's ready flag, posts message 1
 * to the handler, calls the listener, checks the session and then posts message 2. stop shuts the
 * executor down.
 */
package com.sydatro.plug.card.reader;

import android.os.Handler;
import android.os.Message;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.manager.GjkczManager;
import com.sydatro.plug.ui.base.TkbApplication;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CardMonitor {

  private boolean cardPresent;
  private CardListener listener;
  private BluetoothFacade helper;
  private int retryCount = 0;
  private Handler handler;
  private static CardMonitor instance = null;
  private CardReader reader = null;
  private GjkczManager manager = null;

  private CardMonitor(GjkczManager manager) {
    this.helper = BluetoothFacade.getInstance();
    this.reader = CardReader.getInstance(helper);
    this.manager = manager;
  }

  ScheduledExecutorService executor;

  private void setListener(CardListener listener) {
    this.listener = listener;
  }

  private void setHandler(Handler handler) {
    this.handler = handler;
  }

  /**
   * The manager from the first call is the only one kept; later calls replace just the listener
   * and the handler.
   */
  public static CardMonitor getInstance(CardListener listener, GjkczManager manager, Handler handler) {
    if (instance == null) {
      instance = new CardMonitor(manager);
    }
    instance.setListener(listener);
    instance.setHandler(handler);
    return instance;
  }


  /**
   * Runs the poll every 500 ms after a first delay of 500 ms. Fixed-rate runs of one task never
   * overlap, so a slow listener delays the later polls.
   */
  public void start() {
    executor = Executors.newScheduledThreadPool(5);
    executor.scheduleAtFixedRate(new CardPollingThread(), 500, 500, TimeUnit.MILLISECONDS);
  }

  /**
   * Calling stop before start leaves executor null; the resulting exception is caught and printed.
   */
  public void stop() {
    try {
      executor.shutdownNow();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public class CardPollingThread extends Thread {
    @Override
    public synchronized void run() {
      super.run();
      // Without a connected facade the poll does nothing, so after the "9999" disconnect below,
      // polling stays idle until the facade is connected again.
      if (helper == null || !helper.isConnected()) {
        return;
      }
      try {
        // While debugMode is set, cardPresent is not refreshed and keeps its last value.
        if (!TkbApplication.debugMode) {
          cardPresent = manager.isCardReady();
        }
      } catch (CardException e) {
        cardPresent = false;
        e.printStackTrace();
        if (e.getErrorCode().equals("9999")) {
          if (helper != null) {
            helper.disconnect();
          }
        }
      }
      if (cardPresent) {
        // helper.ready makes the notification edge-triggered: it is set once per insertion and
        // cleared only when no card is seen, so a card left in place is reported once.
        if (!helper.ready) {
          if (helper != null && helper.isConnected()) {
            helper.ready = true;
            // ready is set before this check, so a card seen while no listener is bound is not
            // reported until it is removed and inserted again.
            if (listener != null) {
              TkbApplication.debugMode = true;
              Message msg = new Message();
              msg.what = 1;
              handler.sendMessage(msg);
              try {
                listener.onCardReady(helper);
              } catch (RuntimeException e) {
                e.printStackTrace();
              }
              try {
                manager.isCardSessionValid();
              } catch (CardException e) {
                e.printStackTrace();
              }
              TkbApplication.debugMode = false;
              msg = new Message();
              msg.what = 2;
              handler.sendMessage(msg);
            }
          }
        }
      } else {
        helper.ready = false;
      }
    }
  }

  public interface CardListener {
    void onCardReady(BluetoothFacade helper);
  }
}
