/*
 * Exchanges hex-encoded commands with a BLE card reader over one GATT characteristic, cutting each
 * command into frames and joining the framed reply. sendApdu calls sendFrames, which resets the
 * per-exchange fields and waits for the characteristic. It then writes the frames one at a time
 * and polls on a single-thread executor for a result that onDataReceived builds. onDataReceived
 * must be fed each incoming characteristic value while that poll runs; it fills receivedFrames or
 * sets responseData directly. sendApdu then checks the reply's sequence byte and status and raises
 * CardException with a code on failure. initialize and connect must have run first so that
 * bluetoothAdapter and bluetoothGatt exist.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.util.ErrorCodes;
import com.sollanex.tkb.btjar.util.HexCodec;
import com.sollanex.tkb.btjar.util.LogUtil;
import com.sollanex.tkb.btjar.util.ScanDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 有蓝牙读卡功能
 */
@SuppressLint("NewApi")
public class BleCardHelper {
    private final static String TAG = BleCardHelper.class.getSimpleName();
    /**
     * Created once by getInstance; every caller then shares the same connection and exchange
     * state.
     */
    private static volatile BleCardHelper instance = null;

    private String placeholder = "";

    /**
     * Context from the first getInstance call; used for the Bluetooth system service and for
     * connectGatt.
     */
    private Context context;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Set by connect and cleared by close; sendFrames and disconnect act on whatever GATT is
     * current.
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * Bluetooth device  address
     */
    public String deviceAddress;

    /**
     * Counts frames seen by onDataReceived since the last first frame; compared with
     * totalRecvFrames to detect completion.
     */
    private int recvFrameCounter = 0; // number of receiving frames
    /**
     * Result slot shared by onDataReceived and the polling task in sendFrames: any non-empty value
     * ends the wait, whether it is a whole single-frame reply or an error code such as 1003 or
     * 1004.
     */
    private String responseData = "";

    private String pendingData = "";

    /**
     * Byte 0 of the command as sent; a reply is accepted only when its byte 1 equals this plus
     * one.
     */
    private int sendFrameSeq;// first byte of the outgoing data
    private int recvFrameSeq;

    /** Set for each frame written, cleared by the platform's onCharacteristicWrite. */
    public volatile boolean writePending;

    /**
     * private Constructor
     *
     * @param ctx
     */
    private BleCardHelper(Context ctx) {
        this.context = ctx;
    }

    /**
     * Double-checked locking on the volatile field; ctx is used only by the call that creates the
     * instance, and later contexts are ignored.
     */
    public static BleCardHelper getInstance(Context ctx) {
        if (instance == null) {
            synchronized (BleCardHelper.class) {
                if (instance == null) {
                    instance = new BleCardHelper(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Frames of the current multi-frame reply in arrival order: the first keeps its two header
     * bytes, and continuations lose their two-character c prefix.
     */
    private List<String> receivedFrames = new ArrayList<String>();
    /**
     * Set by onDataReceived once the last continuation arrives; tells the polling task to join
     * receivedFrames.
     */
    private boolean allFramesReceived = false;
    /**
     * Whole command from the latest sendFrames call; the reply checks look for the literal 006F
     * (or 6F) in it.
     */
    private String lastApdu = "";

    /**
     * 初始操作
     *
     * @return
     */
    public boolean initialize() {
        // The manager is fetched once and kept; the adapter is re-read on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.log(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.log(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously
     * through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        if (bluetoothAdapter == null || address == null) {
            LogUtil.log(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null
                && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            LogUtil.log(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Same address with a live GATT reuses it; the callback passed on this call is not
            // used, and the outcome arrives through the one given when the GATT was created.
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.log(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        close();
        // close() above drops any earlier GATT, so only one is held at a time; deviceAddress is
        // recorded at once, before the connection is confirmed.
        bluetoothGatt = device.connectGatt(context, false, callback);
        LogUtil.log(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.log(TAG, "BluetoothAdapter not initialized");
            return;
        }
        LogUtil.log("mBluetoothGatt.disconnect()");
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Nulling the field lets connect open a fresh GATT and turns disconnect into a no-op until
        // then.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * 发送APDU
     */
    public synchronized String sendApdu(String apdu, int timeout, boolean isRawCommand)
            throws CardException {
        // The method is synchronized because every exchange reuses the instance fields that
        // sendFrames resets.
        String response = null;
        try {
            // wait thread
            Thread.sleep(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only an empty string returns early without touching the reader.
        if (apdu != null && apdu.length() == 0) {
            return null;
        }
        response = sendFrames(apdu, timeout, isRawCommand);
        // get rest APDU
        if (response != null && response.lastIndexOf("0070900061") >= 0) {
            // When the reply contains the literal 0070900061, a second exchange is sent:
            // 006F00C000, then 00, then the reply's last two hex characters, with a fixed 2000 ms
            // timeout. Its reply replaces the first, and lastApdu becomes this follow-up command.
            response = sendFrames("006F00C000" + "00" + response.substring(
                    response.length() - 2, response.length()), 2000, isRawCommand);
        }

        // A four-character reply is an error code, either a short frame from the device or one set
        // by onDataReceived; a code ErrorCodes has no message for is reported as 6E81.
        if (response != null && response.length() == 4) {
            if (ErrorCodes.getMessage(response) != null) {
                throw new CardException(response, ErrorCodes.getMessage(response));
            } else {
                throw new CardException("6E81", ErrorCodes.getMessage("6E81"));
            }
        }

        // null means the response wait timed out or failed; anything shorter than the 8-character
        // header is treated the same way, as 9999.
        if (response == null || response.length() < 8) {
            throw new CardException("9999", "未接受到数据或接受数据超时");
        }

        // the seq of the current sending or receiving frames
        recvFrameSeq = HexCodec.bytesToInt(HexCodec.hexToBytes(response), 1, 1);
        // Example: a command starting 05 gives sendFrameSeq 5, so a reply starting 0106 passes and
        // one starting 0107 raises 1003.
        if (sendFrameSeq + 1 != recvFrameSeq) {
            throw new CardException("1003", ErrorCodes.getMessage("1003"));
        }

        // Raw commands return the full reply with its header; otherwise the 8-character header is
        // checked and removed.
        if (!isRawCommand) {
            if (response.length() > 8) {
                // remove head
                response = response.substring(8, response.length());
                if (response.length() < 4) {
                    throw new CardException("1003", ErrorCodes.getMessage("1003"));
                }

                if (response.length() == 4 && !response.equals("9000")) {
                    throw new CardException(response, ErrorCodes.getMessage(response));
                }
                // get rest APDU
                if (lastApdu.indexOf("006F") >= 0) {
                    // After a 006F command the payload must contain 9000 somewhere, else 1003.
                    if (response != null && response.length() >= 4 &&
                            response.lastIndexOf("9000") < 0 &&
                            lastApdu.indexOf("006F") >= 0) {
                        throw new CardException("1003", ErrorCodes.getMessage("1003"));
                    }
                }
            } else {
                // A header-only reply of exactly 8 characters: its last four are the status, and
                // success is returned as the bare string 9000.
                String responseCode = response.substring(response.length() - 4, response.length());
                if (responseCode == null || !responseCode.equals("9000")) {
                    throw new CardException(responseCode, ErrorCodes.getMessage(responseCode));
                } else {
                    response = "9000";
                }
            }
        }
        return response;
    }

    /**
     * 将APDU拆包后下发
     */
    public String sendFrames(String data, final int timeout, final boolean isRawCmd)
            throws CardException {
        // All per-exchange state is reset before anything is written, so onDataReceived and the
        // polling task start from empty values.
        recvFrameCounter = 0;
        pendingData = "";
        responseData = "";
        sendFrameSeq = 0;
        recvFrameSeq = 0;
        allFramesReceived = false;

        // A new single-thread pool is stored in the static ScanDeviceManager.executor for each
        // wait and shut down in the finally blocks, which also interrupts a poll still running.
        ScanDeviceManager.executor = Executors.newFixedThreadPool(1);
        // poll until the characteristic is available
        Future<BluetoothGattCharacteristic> task = ScanDeviceManager.executor.
                submit(new Callable<BluetoothGattCharacteristic>() {
                    public BluetoothGattCharacteristic call() throws InterruptedException {
                        while (true) {
                            try {
                                // Any exception, such as a NullPointerException while getService
                                // finds no service, sleeps 100 ms and retries; a service found
                                // without the characteristic returns null at once.
                                return bluetoothGatt.
                                        getService(UUID.fromString(
                                                ScanDeviceManager.bleServiceUuid)).
                                        getCharacteristic(UUID.fromString(
                                                ScanDeviceManager.bleCharacteristicUuid));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Thread.sleep(100);
                            }
                        }

                    }

                });

        // get the service characteristic, timeout 10 seconds
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        try {
            // Waits at most 10 s; a timeout or any task failure is rethrown as a CardException
            // with empty code and message.
            bluetoothGattCharacteristic =
                    task.get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CardException("", "");
        } finally {
            ScanDeviceManager.executor.shutdownNow();
        }
        // A null characteristic means the service lacks it; the link is dropped before 1005 is
        // raised.
        if (bluetoothGattCharacteristic == null) {
            disconnect();
            throw new CardException("1005", ErrorCodes.getMessage("1005"));
        }

        // first byte of the outgoing data
        sendFrameSeq = HexCodec.bytesToInt(HexCodec.hexToBytes(data), 0, 1);

        List<String> segments = new ArrayList<String>();
        int i = 0;
        // lastApdu keeps the whole command, unsplit and without the frame header, for the reply
        // checks.
        lastApdu = data;
        LogUtil.log(TAG, "BLE SEND APDU:" + lastApdu);

        // split command
        if (data.length() > 38) {
            // Cuts the command into 38-hex-character chunks; later chunks get c plus a hex index.
            // Example: 100 characters give a 38-character chunk, then c1 with 38 and c2 with 24.
            while (data.length() > 38) {
                String segment = data.substring(0, 38);
                if (i == 0) {
                    segments.add(segment);
                    data = data.substring(38, data.length());
                } else {
                    segments.add("c" + Integer.toHexString(i) + segment);
                    data = data.substring(38, data.length());
                }
                i++;
            }
            if (data.length() > 0) {
                segments.add("c" + Integer.toHexString(i) + data);
            }
        } else {
            segments.add(data);
        }

        // add head to first frame
        if (segments.size() > 0) {
            // The header digit counts the frames after the first: in the 100-character example the
            // first frame becomes 02 plus 38 characters, 40 in all, and a short command gets 00.
            segments.set(
                    0,
                    "0" + Integer.toHexString(segments.size() - 1)
                            + segments.get(0));
        }

        // 依次递送命令
        boolean sendResult = false;
        // Frames are written in order, one at a time: the platform takes the next write only after
        // onCharacteristicWrite reports the last one. The first failed write stops sending,
        // discards the rest and raises 1004.
        while (segments.size() >= 1) {
            LogUtil.log(TAG, "BLE SEND:" + segments.get(0));
            bluetoothGattCharacteristic.setValue(HexCodec.hexToBytes(segments.get(0)));
            writePending = true;
            sendResult = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            segments.remove(0);
            if (!sendResult) {
                break;
            }
            try {
                // Polls every 10 ms until onCharacteristicWrite clears writePending or timeout ms
                // pass; after a timeout the next frame is written anyway.
                for (int waited = 0; writePending && waited < timeout; waited += 10) Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!sendResult) {
            throw new CardException("1004", ErrorCodes.getMessage("1004"));
        }

        // 命令递送完成，开始接受响应
        String response = null;
        ScanDeviceManager.executor = Executors.newFixedThreadPool(1);
        Future<String> responseTask = ScanDeviceManager.executor
                .submit(new Callable<String>() {
                    public String call() throws InterruptedException {
                        // The task keeps its own deadline of timeout ms; the outer get allows
                        // twice that.
                        long startTime = System.currentTimeMillis();
                        while (true) {
                            if (System.currentTimeMillis() - startTime < timeout) {
                                // A responseData set by onDataReceived, a single frame or an error
                                // code, ends the wait and is returned unchanged.
                                if (responseData != null && responseData.length() > 0) {
                                    break;
                                } else if (allFramesReceived) {
                                    // concat all frames
                                    for (int j = 0; j < receivedFrames.size(); j++) {
                                        // check if all frames received
                                        if (j == 0) {
                                            // head
                                            int head = Integer.parseInt(receivedFrames.get(j)
                                                    .substring(0, 2), 16);
                                            // The first frame's byte 0 is the continuation count;
                                            // fewer stored frames than count plus one gives 1003.
                                            // Example: header 02 needs three frames.
                                            if (receivedFrames.size() < head + 1) {
                                                responseData = "1003";
                                                break;
                                            }
                                        }
                                        if (receivedFrames.get(j) == null
                                                || receivedFrames.get(j).length() <= 0) {
                                            responseData = "1003";
                                            break;
                                        }

                                        // concact frames
                                        responseData = responseData + receivedFrames.get(j);
                                        // For a non-raw 006F command only the last frame decides:
                                        // one containing 0070900061 replaces the whole result with
                                        // that frame, and one lacking 9000 gives 1003.
                                        if (!isRawCmd
                                                && j == receivedFrames.size() - 1
                                                && lastApdu.indexOf("006F") >= 0) {
                                            // more data pending: keep only the last frame
                                            if (receivedFrames.get(j) != null
                                                    && receivedFrames.get(j).length() >= 4 &&
                                                    receivedFrames.get(j).lastIndexOf("0070900061") >= 0 &&
                                                    lastApdu.indexOf("006F") >= 0) {
                                                responseData = receivedFrames.get(j);
                                                break;
                                            }
                                            if (receivedFrames.get(j) != null
                                                    && receivedFrames.get(j).length() >= 4 &&
                                                    receivedFrames.get(j).lastIndexOf("9000") < 0 &&
                                                    lastApdu.indexOf("006F") >= 0) {
                                                responseData = "1003";
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    Thread.sleep(10);
                                }
                            } else {
                                // Past the deadline the current responseData is returned, empty if
                                // nothing arrived, which sendApdu reports as 9999.
                                break;
                            }
                        }
                        return responseData;
                    }
                });

        try {
            // A timeout or failure here leaves response null, which sendApdu also reports as 9999.
            response = responseTask.get(timeout * 2, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ScanDeviceManager.executor.shutdownNow();
            // responseData is cleared after its value was taken; receivedFrames is only cleared
            // when the next first frame with continuations arrives.
            responseData = "";
        }

        LogUtil.log("BLE RECV-->:" + response);

        return response;
    }

    /**
     * 处理接受到的每个数据
     */
    public String onDataReceived(BluetoothGattCharacteristic characteristic) {
        // Returns the hex text as stored, with the c prefix and index stripped for continuations.
        String hexStrResp = HexCodec.toHexString(characteristic.getValue());

        LogUtil.log("RECV------>:" + hexStrResp);
        // Fewer than two bytes cannot carry a header, so 1003 is set and the waiting task ends.
        if (hexStrResp == null || hexStrResp.length() < 4) {
            responseData = "1003";
        } else if (HexCodec
                .bytesToInt(HexCodec.hexToBytes(hexStrResp), 1, 1) == sendFrameSeq + 1) {
            // A first frame is recognized by byte 1 being sendFrameSeq + 1. Byte 0 is the number
            // of frames that follow.
            recvFrameCounter = 0;
            // Example: first frame 0206 with sendFrameSeq 5 means two continuations, c1 and c2,
            // follow.
            totalRecvFrames = HexCodec.bytesToInt(HexCodec.hexToBytes(hexStrResp), 0, 1);
            if (totalRecvFrames > 0) {
                receivedFrames.clear();
                receivedFrames.add(hexStrResp);
            } else {
                // A single-frame reply longer than 12 characters whose 9000 is absent or begins
                // within its first 5 characters becomes 1004 when the command contains 6F;
                // otherwise the frame itself is the result.
                if (hexStrResp.length() > 12 && hexStrResp.lastIndexOf("9000") <= 4
                        && lastApdu.indexOf("6F") >= 0) {
                    responseData = "1004";

                } else {
                    responseData = hexStrResp;
                }
            }
        } else {
            // A frame that is neither a first frame nor starts with c sets 1003, but is still
            // parsed and stored below.
            if (!"c".equals(hexStrResp.substring(0, 1))) {
                responseData = "1003";
            }

            // The index is the single hex digit after c.
            int frameSeq = Integer.parseInt(hexStrResp.substring(1, 2), 16);
            // Continuations numbered below totalRecvFrames, all but the last, must be full
            // 40-hex-char frames. With totalRecvFrames 3, c1 and c2 are checked.
            if (totalRecvFrames > frameSeq && frameSeq < totalRecvFrames) {
                if (hexStrResp.length() < 40) {
                    responseData = "1003";
                }
            }

            // remove "c" and the frame sequence
            hexStrResp = hexStrResp.substring(2, hexStrResp.length());
            receivedFrames.add(hexStrResp);
        }

        // The check runs before the increment: with totalRecvFrames 2 the counter is 0 for the
        // first frame, 1 for c1 and 2 for c2, so c2 sets allFramesReceived.
        if (totalRecvFrames > 0 && totalRecvFrames == recvFrameCounter) {
            allFramesReceived = true;
        }
        recvFrameCounter += 1;
        return hexStrResp;
    }

    /**
     * Continuation count from byte 0 of the latest first frame; it stays until another first frame
     * arrives.
     */
    private int totalRecvFrames;
}
