/*
 * Runs GJKTopupActivity under Robolectric, with the reader library's singletons reset and a
 * CardReaderStub as the Bluetooth reader. It checks scanning, connecting, card polling and the
 * connect, reconnect and disconnect dialogs. The tests step the main looper by hand: until() idles
 * and sleeps until a condition holds, and seconds() moves the clock so countdowns and scan
 * timeouts run. Dialogs are found with ShadowDialog.getLatestDialog. Link state is read both from
 * BluetoothFacade and from the stub, and dropLinks disconnects and stops CardMonitor so nothing
 * polls into the next test.
 */
package com.sydatro.plug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sollanex.tkb.btjar.helper.BluetoothScanner;
import com.sollanex.tkb.btjar.helper.ble.BleCardHelper;
import com.sollanex.tkb.btjar.helper.ble.BleChannel;
import com.sollanex.tkb.btjar.helper.ble.BleScanner;
import com.sollanex.tkb.btjar.helper.classic.BluetoothCardReader;
import com.sollanex.tkb.btjar.helper.classic.ConnectThread;
import com.sollanex.tkb.btjar.util.ScanDeviceManager;
import com.sydatro.plug.R;
import com.sydatro.plug.card.reader.CardMonitor;
import com.sydatro.plug.card.reader.CardReader;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.stub.host.HostCardService;
import com.sydatro.plug.stub.reader.CardReaderStub;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.view.LoadingDialog;
import com.sydatro.plug.view.MessageDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The Bluetooth reader on step 0 of GJKTopupActivity, started as StartActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothFacade facade;
    GJKTopupActivity page;

    @Before
    public void start() {
        // a new app process: the reader library's singletons keep adapters and receivers of the
        // Application they were made in, and Robolectric makes a new one for each test
        for (Class<?> c : List.of(BluetoothFacade.class, BluetoothScanner.class, BluetoothCardReader.class, BleChannel.class,
                BleScanner.class, BleCardHelper.class, CardReader.class, CardMonitor.class,
                com.sollanex.tkb.btjar.helper.classic.BluetoothScanner.class)) {
            // Clearing each static instance makes the next getInstance build an object bound to
            // this test's Application; it has to run before the activity is built.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        HostCardService.install(app);
        CardReaderStub.preparePhone(app);
        Intent intent = new Intent(app, GJKTopupActivity.class);
        Bundle args = new Bundle();
        // The page starts on step 0 with this extra set, and connect() expects its connect dialog
        // to be the latest one.
        args.putBoolean("com.sollanex.tkb.EXTRA_OPERATE_AGAIN", true);
        intent.putExtras(args);
        page = Robolectric.buildActivity(GJKTopupActivity.class, intent).setup().get();
        facade = BluetoothFacade.getInstance();
    }

    @After
    public void dropLinks() {
        facade.disconnect();
        // Stopping the monitor ends card polling started by the page or by a test.
        CardMonitor.getInstance(page, null, null).stop();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms (about 5 s) run queued main-thread work, because the reader's
        // results arrive from other threads. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void seconds(int s) {
        // Moves Robolectric's clock forward and runs everything that becomes due, so long
        // countdowns pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.message_dialog_message)).getText().toString();
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The user taps "connect" on the connect dialog; the search dialog comes up. */
    Dialog connect() {
        // The connect prompt must be showing, and tapping its positive button must replace it with
        // the LoadingDialog shown during the search.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.gjk_info_dialog_mes_nfclist_1), message(dialog));
        dialog.findViewById(R.id.message_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        return ShadowDialog.getLatestDialog();
    }

    void connectBle(CardReaderStub reader) throws InterruptedException {
        Dialog search = connect();
        // The reader is advertised only once a LE scan callback is registered. A successful link
        // closes the search dialog.
        until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        reader.advertise();
        until(facade::isConnected);
        assertTrue(reader.linked());
        assertFalse(search.isShowing());
    }

    @Test
    public void bleReaderIsFoundConnectedAndNamedButItsCardIsNeverPolled() throws Exception {
        // true makes this a BLE reader; the classic readers pass false.
        CardReaderStub reader = new CardReaderStub("TKB-B1", "0C:00:00:00:0B:01", true);
        connectBle(reader);
        // Once linked, the page shows the reader's name in reader_version.
        assertEquals("读卡器：TKB-B1", text(R.id.reader_version));

        // CardMonitor polls with 62, but BleCardHelper.sendFrames looks the GATT characteristic up
        // by ScanDeviceManager.bleServiceUuid / bleCharacteristicUuid, both hidden "": UUID.fromString("") fails
        // for 10 s, the poll ends in CardException("") and no frame ever reaches the reader.
        TransitCard card = new TransitCard("2420000000001234", "2420", 500);
        reader.putCard(card.uid, card::transceive);
        // Eleven seconds of real time outlast the failing poll. The stub's frames list must stay
        // empty and the title must still be the step 0 one.
        for (long end = System.currentTimeMillis() + 11_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reader.frames.isEmpty());
        assertEquals("刷卡读卡", text(R.id.bar_title));
    }

    @Test
    public void classicReaderFoundByDiscoveryIsSentDownTheBlePath() throws Exception {
        CardReaderStub reader = new CardReaderStub("TKB-C1", "0C:00:00:00:0C:01", false);
        Dialog search = connect();
        // Advertising waits until classic discovery is on, at most 40 simulated seconds, so
        // discovery is what finds the reader.
        for (int i = 0; i < 40 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
            seconds(1); // the scan turns to classic discovery half way
        }
        reader.advertise();
        // A GATT opened to the device shows connectDevice took the BLE route.
        until(() -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());

        // ScanDeviceManager.classicAddressFilter is hidden "": isBleDevice says yes for any
        // address, so connectDevice marks the classic reader BLE and opens GATT to it; its
        // RFCOMM link is never opened and the stopped scan leaves the search dialog up.
        assertTrue(ScanDeviceManager.scannedDevices.get(0).isBle());
        // Thirty more seconds pass with neither side linked and the search dialog still up.
        seconds(30);
        assertFalse(reader.linked() || facade.isConnected());
        assertTrue(search.isShowing());
    }

    @Test
    public void cardOnClassicReaderIsDetectedAndThePageReadsIt() throws Exception {
        CardReaderStub reader = new CardReaderStub("TKB-C2", "0C:00:00:00:0C:02", false);
        // what connectDevice does for a bean it keeps classic (the hidden filter above never does)
        BluetoothCardReader classic = BluetoothCardReader.getInstance();
        // Connects on this thread with the scanner singleton, letting the stub serve the socket
        // before the link takes it.
        new ConnectThread(new ScanDeviceBean(reader.device), BluetoothScanner.getInstance(), (bean, socket) -> {
            reader.serve(socket);
            classic.onSocketConnected(bean, socket);
        }).run();
        // The page names the reader once the classic link reports the connection.
        until(() -> text(R.id.reader_version).equals("读卡器：TKB-C2"));

        TransitCard card = new TransitCard("2420000000001234", "2420", 500);
        reader.putCard(card.uid, card::transceive);
        until(() -> reader.commands.contains("6e"));
        // poll 62 -> onCardReady -> page 1's onInitData(EXTRA_DEV_LABLE 0) -> readCardInfo: 62, 6A01,
        // then the session check 6e. No APDU follows: CardTradeReader.transmit sends only when
        // indexOf("") < 0 (hidden), so doTrade reads null, ends in CardException("") and the page
        // goes back to step 0.
        List<String> sent = reader.commands;
        // The first 6a01 is located, then the two commands before it and the one after are
        // checked, since polling may have sent more 62s before the card was put down.
        int read = sent.indexOf("6a01");
        assertEquals(List.of("62", "62", "6a01", "6e"), sent.subList(read - 2, read + 2));
        // No command with the 6f prefix, which carries a card APDU, is ever sent.
        assertTrue(sent.stream().noneMatch(c -> c.startsWith("6f")));
        until(() -> text(R.id.bar_title).equals("刷卡读卡"));
    }

    @Test
    public void listenerThatThrowsEndsItsCardSessionAndPollingGoesOn() throws Exception {
        CardReaderStub reader = new CardReaderStub("TKB-C3", "0C:00:00:00:0C:03", false);
        BluetoothCardReader classic = BluetoothCardReader.getInstance();
        new ConnectThread(new ScanDeviceBean(reader.device), BluetoothScanner.getInstance(), (bean, socket) -> {
            reader.serve(socket);
            classic.onSocketConnected(bean, socket);
        }).run();
        until(() -> text(R.id.reader_version).equals("读卡器：TKB-C3"));
        List<Integer> events = new CopyOnWriteArrayList<>();
        // Swaps in a listener that throws for each card and a handler that records each message
        // code; the test waits for code 2.
        CardMonitor.getInstance(helper -> {
            throw new IllegalStateException("listener");
        }, null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        });
        TransitCard card = new TransitCard("2420000000001234", "2420", 500);
        reader.putCard(card.uid, card::transceive);
        until(() -> events.contains(2));
        assertFalse(TkbApplication.debugMode);
        // The command count rising after that shows polling goes on.
        int sent = reader.commands.size();
        until(() -> reader.commands.size() > sent);
    }

    @Test
    public void scanThatFindsNothingShowsTheReconnectDialogAfterItsCountdown() throws Exception {
        // The search dialog must stay up every simulated second until a MessageDialog replaces it,
        // at least 40 s after the tap, carrying the not-found text.
        long start = SystemClock.uptimeMillis();
        Dialog search = connect();
        for (int i = 0; i < 45 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog); i++) {
            assertTrue(search.isShowing());
            seconds(1);
        }
        assertTrue(SystemClock.uptimeMillis() - start >= 40_000);
        assertEquals(page.getString(R.string.gjk_bluetooth_info_notfound), message(ShadowDialog.getLatestDialog()));
        assertFalse(search.isShowing());
    }

    @Test
    public void disconnectCountsDownAndDropsTheLink() throws Exception {
        CardReaderStub reader = new CardReaderStub("TKB-B2", "0C:00:00:00:0B:02", true);
        connectBle(reader);
        // TopupResultActivity:221 opens it so when the trade detail of a reader top-up says success;
        // that request never leaves (its signature needs AppInfoUtils' hidden
        // CertificateFactory.getInstance("")), so it is opened here as that line does
        long start = SystemClock.uptimeMillis();
        // A 10-second countdown: after 3 simulated seconds the timer view reads 9.
        page.showDisconnectDialog(page.getString(R.string.gjk_bluetooth_toast_disconnect_msg), 10);
        seconds(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("9", ((TextView) dialog.findViewById(R.id.timer)).getText().toString());
        // The link must hold on every tick while the dialog shows. By at least 13 s it has closed,
        // both sides are unlinked and tv_dialog_msg shows the disconnected text.
        for (int i = 0; i < 15 && dialog.isShowing(); i++) {
            assertTrue(reader.linked());
            seconds(1);
        }
        assertTrue(SystemClock.uptimeMillis() - start >= 13_000);
        assertFalse(dialog.isShowing() || reader.linked() || facade.isConnected());
        assertEquals(page.getString(R.string.gjk_bluetooth_toast_disconnect), text(R.id.tv_dialog_msg));
    }

    @Test
    public void readerEventReachesTheScanOnceAfterItsSecondStart() {
        // The proxy counts onDisconnected calls and returns null for every other method.
        int[] lost = {0};
        ScanCallback events = (ScanCallback) Proxy.newProxyInstance(ScanCallback.class.getClassLoader(),
                new Class<?>[] {ScanCallback.class}, (p, m, a) -> m.getName().equals("onDisconnected") ? lost[0]++ : null);
        com.sollanex.tkb.btjar.helper.classic.BluetoothScanner classic = com.sollanex.tkb.btjar.helper.classic.BluetoothScanner.getInstance();
        classic.start(null, events);
        // One ACL disconnect broadcast after two starts must reach the callback exactly once.
        classic.start(null, events); // the classic half of the next scan
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0C:00:00:00:0C:03")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lost[0]);
    }

    /** The phone's adapter as it is: enable() is only asked for, the state turns on later. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterTurningOn extends ShadowBluetoothAdapter {
        /**
         * Reports success but leaves the adapter TURNING_ON, never ON.
         */
        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }
    }

    @Test
    @Config(shadows = AdapterTurningOn.class)
    public void scanStartWhileTheAdapterTurnsOnLeavesTheScreenResponsive() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // With the adapter off, idling the main looper after startScan must take under 5 s of wall
        // time.
        facade.startScan(40, true);
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void disconnectPromptAfterAReconnectIsTheOnlyDialogAndEndsWithTheScreen() throws Exception {
        CardReaderStub reader = new CardReaderStub("TKB-B3", "0C:00:00:00:0B:03", true);
        // Cancels the page's opening connect dialog so the reconnect dialog is the latest one.
        ShadowDialog.getLatestDialog().cancel();
        page.showReconnectDialog(page.getString(R.string.gjk_bluetooth_info_notfound), page, true); // as a scan that found nothing
        Dialog reconnect = ShadowDialog.getLatestDialog();
        // Tapping reconnect starts a BLE scan, which then finds and links the advertised reader.
        reconnect.findViewById(R.id.message_dialog_positive).performClick();
        until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        reader.advertise();
        until(facade::isConnected);
        page.showDisconnectDialog(page.getString(R.string.gjk_bluetooth_toast_disconnect_msg), 10);
        // Opening the disconnect prompt closes the reconnect dialog, so only one dialog is up.
        assertFalse(reconnect.isShowing());
        // the screen closes before the countdown's first tick
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(page);
        seconds(13);
        // Thirteen seconds after the destroy, the page's disconnectDialog, read by reflection, is
        // not showing.
        assertFalse(((Dialog) ReflectionHelpers.getField(page, "disconnectDialog")).isShowing());
    }
}
