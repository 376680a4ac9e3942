/*
 * Drives BluetoothCardReader.sendApdu over a classic socket served by CardReaderStub and checks
 * which replies become answers and which become CardException codes. Each test connects in
 * connect() and disconnects in close(). The stub records every command it receives as lowercase
 * hex in commands. 62 and 6A01 are answered by the reader, while 6F-prefixed commands carry a card
 * APDU.
 */
package com.sydatro.plug.card.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.classic.BluetoothCardReader;
import com.sollanex.tkb.btjar.helper.classic.ConnectThread;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.stub.reader.CardReaderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Frame rules of the classic reader link (BluetoothCardReader.sendApdu) against the reader
 * stand-in. BleCardHelper's split, join, status and sequence rules run only after it finds the
 * reader's GATT characteristic by ScanDeviceManager.bleServiceUuid / bleCharacteristicUuid, which are hidden "",
 * so no BLE frame is ever written (BluetoothReaderTest shows where that ends).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFramesTest {
    CardReaderStub reader;
    BluetoothCardReader link = new BluetoothCardReader();

    @Before
    public void connect() {
        // The shadow adapter is enabled first. run() is called directly, so the link is up on this
        // thread before any test starts, and the stub serves the socket before the link takes it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new CardReaderStub("TKB-F1", "0C:00:00:00:0F:01", false);
        new ConnectThread(new ScanDeviceBean(reader.device), null, (bean, socket) -> {
            reader.serve(socket);
            link.onSocketConnected(bean, socket);
        }).run();
    }

    @After
    public void close() {
        link.disconnect();
    }

    String send(String command) throws CardException {
        return link.sendApdu(command, 2000, false);
    }

    /**
     * Returns the CardException's code and fails the test with the answer if there was one; the
     * final return is only there for the compiler, since fail throws.
     */
    String refused(String command) {
        try {
            fail("answered " + send(command));
        } catch (CardException e) {
            return e.getErrorCode();
        }
        return null;
    }

    @Test
    public void readerStatusAndCardWordAreChecked() throws Exception {
        // With no card on the reader, 62 is refused with reader status 1002. Once putCard is
        // called, 62 answers 01 and 6A01 returns 01000404 plus the card's UID.
        assertEquals("1002", refused("62"));
        TransitCard card = new TransitCard("2420000000001234", "2420", 500);
        reader.putCard(card.uid, card::transceive);
        assertEquals("01", send("62"));
        assertEquals("01000404" + card.uid, send("6A01"));
        // 6F replies keep the card's status word: 9000 passes through, and 6a82 for an unknown
        // file becomes the error code.
        assertEquals("6d00", refused("6B"));
        assertEquals("9000", send("6F00A40000021001"));
        assertEquals("000001f4" + "9000", send("6F805C000204"));
        assertEquals("6a82", refused("6F00A4000002DF99"));
    }

    @Test
    public void cardWith61xxIsAskedForTheRestWithGetResponse() throws Exception {
        byte[] rest = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, (byte) 0x90, 0};
        // Every command gets 61 0C (12 bytes waiting) except GET RESPONSE (C0) asking for 12. The
        // link must send 6F00C000000C itself and return the 12 bytes plus 9000 as one reply.
        reader.putCard("01020304", apdu -> apdu[1] == (byte) 0xC0 && apdu[4] == 12 ? rest : new byte[] {0x61, 12});
        assertEquals("0102030405060708090a0b0c" + "9000", send("6F00B2010400"));
        assertEquals("6f00c000000c", reader.commands.get(reader.commands.size() - 1));
    }

    @Test
    public void replyLongerThanOneReadLeavesBytesThatFailTheNextSequenceCheck() throws Exception {
        // This reply is 302 bytes: 300 bytes of 0x11 plus 9000, more than one read takes. The
        // first send fails with the leading 1111 taken as status, and the bytes left over make the
        // next 62 fail with 6E81.
        byte[] record = new byte[302];
        Arrays.fill(record, (byte) 0x11);
        record[300] = (byte) 0x90;
        record[301] = 0;
        reader.putCard("01020304", apdu -> record);
        assertEquals("1111", refused("6F00B0950000"));
        assertEquals("6E81", refused("62"));
    }

    @Test
    public void commandTimedOutBehindASlowCardIsNeverSentLater() throws Exception {
        // Read record (B2) takes 2.5 s against a 500 ms wait, so both sends end with 9999. After 3
        // s the select must still be absent from commands: the timed-out command was dropped, not
        // queued behind the slow card.
        reader.putCard("01020304", apdu -> {
            if (apdu[1] == (byte) 0xB2) {
                try { Thread.sleep(2500); } catch (InterruptedException e) { }
            }
            return new byte[] {(byte) 0x90, 0};
        });
        for (String command : new String[] {"6F00B2010400", "6F00A40000021001"}) {
            try {
                fail("answered " + link.sendApdu(command, 500, false));
            } catch (CardException e) {
                assertEquals("9999", e.getErrorCode());
            }
        }
        Thread.sleep(3000);
        assertFalse(reader.commands.contains("6f00a40000021001"));
    }
}
