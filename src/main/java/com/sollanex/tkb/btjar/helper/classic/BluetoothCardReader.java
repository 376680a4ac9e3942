/*
 * Drives a serial Bluetooth card reader. connect hands a ScanDeviceBean to ConnectThread, which
 * passes the opened socket back through onSocketConnected, and sendApdu then exchanges hex
 * commands over that socket. Each exchange runs on one worker thread that writes the command,
 * reads the reply into responseBuffer and may send one follow-up frame; the calling thread waits
 * with a timeout, then checks and trims the reply. On any I/O error, writeBytes and readBytes
 * close the socket, so later exchanges fail with 9999 until connect is called again.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.callback.socket.SocketCallback;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.util.ErrorCodes;
import com.sollanex.tkb.btjar.util.HexCodec;
import com.sollanex.tkb.btjar.util.HexUtil;
import com.sollanex.tkb.btjar.util.LogUtil;
import com.sollanex.tkb.btjar.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BluetoothCardReader implements SocketCallback {

    private static final String TAG = BluetoothCardReader.class.getSimpleName();
    /**
     * Created lazily by getInstance, but the constructor is public, so other instances can exist
     * alongside it.
     */
    private static BluetoothCardReader instance;

    private BluetoothAdapter adapter;
    private ScanDeviceBean device;

    private BluetoothSocket socket;
    /**
     * Both buffers are filled on the worker thread and read by the caller after the Future
     * completes; sentBuffer keeps the command from sendApdu, not the follow-up frame.
     */
    private byte[] responseBuffer;
    private byte[] sentBuffer;

    /**
     * A single worker thread, so exchanges run one after another in submission order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public BluetoothCardReader() {
        initAdapter();
    }

    public static BluetoothCardReader getInstance() {
        if (instance == null) {
            instance = new BluetoothCardReader();
        }

        return instance;
    }

    public void initAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void connect(ScanDeviceBean bean, ScanCallback callback) {
        // Calls run directly rather than start, so this blocks the caller until the socket connect
        // succeeds or fails.
        new ConnectThread(bean, callback, this).run();
    }

    @Override
    public void onSocketConnected(ScanDeviceBean bean, BluetoothSocket socket) {
        // Closes any earlier socket before replacing it, so this reader keeps at most one open.
        disconnect();
        this.socket = socket;
        this.device = bean;
    }

    public boolean isConnected() {
        return socket != null ? socket.isConnected() : false;
    }

    public void disconnect() {
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the hex APDU with a "00" prefix byte and waits at most timeoutMillis ms. Any timeout or
     * worker failure becomes error 9999. Returns null when nothing was read.
     */
    public String sendApdu(final String apdu, int timeoutMillis, boolean needAll) throws CardException {
        // The two hex characters add a zero byte at index 0, so the caller's first APDU byte lands
        // at sentBuffer[1]; for example "6F01" becomes bytes 00 6F 01.
        final String command = "00" + apdu;
        responseBuffer = new byte[512];
        Future<Integer> tranThread = executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws CardException {
                return transceive();
            }

            public Integer transceive() throws CardException {
                sentBuffer = HexCodec.hexToBytes(command);
                writeBytes(sentBuffer, 0, sentBuffer.length);
                ThreadUtil.sleep(20);
                // One read returns whatever has arrived, up to 256 bytes, or -1 at end of stream,
                // which is passed straight back.
                int size = readBytes(responseBuffer, 0, 256);
                if (size < 0) {
                    return size;
                }
                // A 6-byte reply whose byte 4 is 0x61 triggers one more exchange: a 7-byte frame
                // that is zero except byte 1 = 0x6F, byte 3 = 0xC0 and byte 6 = reply byte 5. The
                // answer to that frame replaces the first reply.
                if (size == 6 && responseBuffer[4] == 0x61) {
                    //send again&recv again
                    byte[] tmp = new byte[7];
                    tmp[1] = (byte) 0x6f;
                    tmp[3] = (byte) 0xC0;
                    tmp[6] = responseBuffer[5];
                    // Zeroes the first 10 bytes, so no byte of the 6-byte first reply shows
                    // through a shorter second one.
                    ThreadUtil.fill(responseBuffer, (byte) 0x00, 10);
                    writeBytes(tmp, 0, tmp.length);
                    size = readBytes(responseBuffer, 0, 256);
                }
                return size;
            }
        });

        int size = 0;
        try {
            // Blocks the caller for at most timeoutMillis; a zero or negative size from the worker
            // skips the checks below and returns null.
            size = tranThread.get(timeoutMillis, TimeUnit.MILLISECONDS).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            // The caller is told 9999, so the exchange is stopped: a queued one never writes its command.
            tranThread.cancel(true);
            throw new CardException("9999", ErrorCodes.getMessage("9999"));
        }

        String ret = null;
        if (size > 0) {
            if (needAll) {
                ret = HexUtil.bytesToHex(responseBuffer, 0, size * 2);
            } else {
                // The checks read bytes 1 to 3, so shorter replies are rejected with 1003.
                if (size < 4) {
                    throw new CardException("1003", ErrorCodes.getMessage("1003"));
                }

                // Reply byte 1 must be one more than sent byte 1: a sent 0x6F expects 0x70. The
                // sum is an int, so a sent 0x7F gives 128, which no byte can equal.
                if (sentBuffer[1] + 1 != responseBuffer[1]) {
                    throw new CardException("6E81", ErrorCodes.getMessage("6E81"));
                }

                // Any status other than 9000 in bytes 2 and 3 is thrown as its own code, with the
                // message looked up for it.
                if (!"9000".equals(HexCodec.toHex(responseBuffer, 2, 2))) {
                    LogUtil.log(HexCodec.toHex(responseBuffer, 2, 2));
                    throw new CardException(HexCodec.toHex(responseBuffer, 2, 2),
                            ErrorCodes.getMessage(HexCodec.toHex(responseBuffer, 2, 2)));
                }

                // When the caller's APDU starts with 0x6F, the last two bytes read must also be
                // 9000.
                if (sentBuffer[1] == (byte) 0x6f) {
                    if (!"9000".equals(HexCodec.toHex(responseBuffer, size - 2, 2))) {
                        throw new CardException(HexCodec.toHex(responseBuffer, size - 2, 2),
                                ErrorCodes.getMessage(HexCodec.toHex(responseBuffer, size - 2, 2)));
                    }

                    ret = HexUtil.bytesToHex(responseBuffer, 4, (size - 4) * 2);
                } else {
                    ret = HexUtil.bytesToHex(responseBuffer, 4, (size - 4) * 2);
                }
            }
        }

        return ret;
    }

    private void writeBytes(byte[] buffer, int offset, int count) throws CardException {
        LogUtil.log("SEND:" + HexUtil.bytesToHex(buffer, offset, count * 2));

        // Checking first makes a closed or never-opened socket fail fast with 9999 instead of
        // throwing an I/O error.
        if (socket == null || !isConnected()) {
            throw new CardException("9999", ErrorCodes.getMessage("9999"));
        }

        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(buffer, offset, count);
        } catch (IOException e) {
            e.printStackTrace();
            // Closing on failure makes isConnected false, so the next exchange stops at the check
            // above.
            disconnect();
            throw new CardException("9999", ErrorCodes.getMessage("9999"));
        }
    }

    private int readBytes(byte[] buffer, int offset, int bytesToRead) throws CardException {
        if (socket == null || !isConnected()) {
            throw new CardException("9999", ErrorCodes.getMessage("9999"));
        }

        try {
            InputStream inputStream = socket.getInputStream();
            int numBytesRead = inputStream.read(buffer, offset, bytesToRead);
            if (numBytesRead > 0) {
                LogUtil.log("RECV:" + HexUtil.bytesToHex(buffer, offset, numBytesRead * 2));
            }

            return numBytesRead;
        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
            throw new CardException("9999", ErrorCodes.getMessage("9999"));
        }
	}
}
