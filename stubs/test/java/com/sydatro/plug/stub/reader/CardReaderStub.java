/*
 * Stand-in for the Bluetooth card reader (a device) that com.sollanex.tkb.btjar talks to. It
 * advertises (a BLE advertisement to the phone's LE scans, or a classic ACTION_FOUND while the
 * phone discovers), serves a GATT service with one write/notify characteristic (BLE, through
 * Robolectric's GATT shadows) or an RFCOMM socket handed to it (classic, ShadowBluetoothSocket),
 * and answers reader frames: in [frames following][command][data], out [frames following]
 * [command + 1][status 2 bytes][data]. Commands, on the card put on it: 62 reset/poll (data: card
 * type 01, a contactless CPU card), 6e select, 6A01 card data (type, ATQA 0004, UID length, UID),
 * 6F + APDU passed to the card (data: its answer). Without a card these answer status 1002 (card
 * gone); unknown commands answer 6D00. Over BLE a frame of more than 20 bytes is cut into a head
 * frame and "cK" continuations of 19 payload bytes, both ways.
 */
package com.sydatro.plug.stub.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sollanex.tkb.btjar.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class CardReaderStub {
    /** The reader's own GATT service and characteristic (not the product's, which the app hides). */
    private static final UUID SERVICE = UUID.nameUUIDFromBytes("reader-stub-service".getBytes());
    private static final UUID CHANNEL = UUID.nameUUIDFromBytes("reader-stub-channel".getBytes());
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final boolean ble;
    /** Whole commands received (hex, frames joined) and BLE frames as written. */
    public final List<String> commands = new CopyOnWriteArrayList<>(), frames = new CopyOnWriteArrayList<>();
    private volatile String uid;
    private volatile Function<byte[], byte[]> card;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> daemon(r));
    private BluetoothSocket socket;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic channel;
    private volatile boolean gattLinked, notifying;
    private String joined = "";
    private int expected, got;

    public CardReaderStub(String name, String address, boolean ble) {
        this.ble = ble;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(ble ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
        if (ble) {
            shadowOf(device).setGattConnectionInterceptor(this::accept);
        }
    }

    /**
     * What the phone's system does for the app here: it has BLE, and binding the app's
     * BluetoothLeService creates it.
     */
    public static void preparePhone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** A card (UID in hex, and how it answers an APDU) is put on the reader. */
    public void putCard(String uid, Function<byte[], byte[]> apdu) {
        this.uid = uid;
        card = apdu;
    }

    public void removeCard() {
        card = null;
    }

    /** One advertisement: seen by the phone only while it scans the matching way. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (ble) {
            byte[] name = device.getName().getBytes();
            byte[] record = new byte[5 + name.length];
            record[0] = 2; record[1] = 0x01; record[2] = 0x06;
            record[3] = (byte) (name.length + 1); record[4] = 0x09;
            System.arraycopy(name, 0, record, 5, name.length);
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, record);
            }
        } else if (adapter.isDiscovering()) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
        }
    }

    public boolean linked() {
        return ble ? gattLinked : socket != null && socket.isConnected();
    }

    /** Classic: serve the RFCOMM link the phone opened to this reader. */
    public void serve(BluetoothSocket link) {
        socket = link;
        InputStream in = shadowOf(link).getOutputStreamSink();
        OutputStream out = shadowOf(link).getInputStreamFeeder();
        daemon(() -> {
            byte[] buf = new byte[512];
            try {
                while (link.isConnected()) {
                    // the shadow's pipe wakes a blocked read only once a second: look every 5 ms
                    int n = in.read(buf, 0, Math.min(in.available(), buf.length));
                    if (n <= 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] reply = answer(Arrays.copyOfRange(buf, 1, n));
                    byte[] packet = new byte[reply.length + 1];
                    System.arraycopy(reply, 0, packet, 1, reply.length);
                    out.write(packet);
                    out.flush();
                }
            } catch (Exception e) {
                // link gone
            }
        }).start();
    }

    /** BLE: the phone opened a GATT connection to this reader; it connects a moment later. */
    private void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        channel = new BluetoothGattCharacteristic(CHANNEL, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        channel.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(channel);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                gattLinked = state == BluetoothProfile.STATE_CONNECTED;
                if (!gattLinked) {
                    ShadowBluetoothManager.reset();
                    notifying = false;
                }
                phone.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue());
                phone.onCharacteristicWrite(g, c, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    private synchronized void received(byte[] frame) {
        String hex = hex(frame);
        frames.add(hex);
        if (hex.startsWith("c")) {
            if (Integer.parseInt(hex.substring(1, 2), 16) != ++got) {
                expected = -1;
                return;
            }
            joined += hex.substring(2);
        } else {
            expected = frame[0];
            got = 0;
            joined = hex.substring(2);
        }
        if (got == expected) {
            byte[] reply = answer(bytes(joined));
            radio.execute(() -> notify(reply));
        }
    }

    private void notify(byte[] reply) {
        int count = (reply.length + 18) / 19;
        for (int k = 0; k < count && notifying; k++) {
            byte[] part = Arrays.copyOfRange(reply, k * 19, Math.min(reply.length, k * 19 + 19));
            byte[] frame = new byte[part.length + 1];
            frame[0] = (byte) (k == 0 ? count - 1 : 0xc0 + k);
            System.arraycopy(part, 0, frame, 1, part.length);
            channel.setValue(frame);
            phone.onCharacteristicChanged(gatt, channel);
        }
    }

    /** The reader's work on one command [code][data]: [code + 1][status][data]. */
    byte[] answer(byte[] command) {
        commands.add(hex(command));
        int code = command[0] & 0xff;
        Function<byte[], byte[]> on = card;
        String status = on == null ? "1002" : "9000", data = "";
        String id = uid;
        if (code == 0x62) {
            data = on == null ? "" : "01";
        } else if (code == 0x6A && command.length == 2 && command[1] == 1) {
            data = on == null ? "" : String.format("010004%02d", id.length() / 2) + id;
        } else if (code == 0x6F) {
            data = on == null ? "" : hex(on.apply(Arrays.copyOfRange(command, 1, command.length)));
        } else if (code != 0x6E) {
            status = "6d00";
        }
        return bytes(String.format("%02x", code + 1) + status + data);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "card-reader-stub");
        t.setDaemon(true);
        return t;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
