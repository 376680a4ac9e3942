/*
 * Holds static state shared across the Bluetooth code: the scanned-device list, remote name and
 * address, BLE UUIDs, version and model strings, address filters and test tables. addDevice checks
 * the list for a device's MAC address. If the new bean is BLE, it drops classic entries with the
 * same address. isBleDevice and matchesFilter classify a device by its BLE flag and by whether its
 * address contains one of the filter strings.
 */
package com.sollanex.tkb.btjar.util;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.helper.bt.BtConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class ScanDeviceManager {
    public static ExecutorService executor;
    public static String remoteName = "";
    public static String remoteAddress = "";
    public static final String TAG = ScanDeviceManager.class.getSimpleName();
    public static String bleServiceUuid = "";
    public static String bleCharacteristicUuid = "";
    public static String appVersion = "";
    public static String deviceNamePrefix = "";
    public static String deviceModel = "";
    public static String firmwareVersion = "";
    /**
     * matchesFilter accepts an address that contains either filter, while isBleDevice checks only
     * classicAddressFilter.
     */
    public static String bleAddressFilter = "";
    public static String classicAddressFilter = "";
    public static String clientName = "TKB_ANDROID";
    public static String serverName = "";
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final byte[] EMPTY_BYTES = new byte[]{};

    /**
     * Parsed once at class load; a malformed SERVICE_UUID string makes UUID.fromString throw, and
     * class initialisation fails.
     */
    public static final UUID serviceUuid = UUID.fromString(BtConstants.SERVICE_UUID);

    /**
     * addDevice reads and trims this list while holding the class lock.
     */
    public static List<ScanDeviceBean> scannedDevices = new ArrayList<>();

    private static final String[] placeholders = new String[]{"", "", ""};

    /**
     * Both maps keep insertion order, so iterating them gives the tests in the order put below.
     * testCommands has no "topup" key.
     */
    public static final LinkedHashMap<String, String> testDescriptions = new LinkedHashMap<>();
    public static final LinkedHashMap<String, String> testCommands = new LinkedHashMap<>();

    static {
        testDescriptions.put("communication_test", "");
        testDescriptions.put("rard_identification", "");
        testDescriptions.put("balance", "");
        testDescriptions.put("topup", "");
        testDescriptions.put("transaction_record", "");

        // This command holds two lines, "50" and "52", separated by a newline.
        testCommands.put("communication_test", "50\n52");
        testCommands.put("rard_identification", "");
        testCommands.put("balance", "");
        testCommands.put("transaction_record", "");
    }

    /**
     * 检查设备是否已在列表中
     *
     * @param bean
     * @return boolean 当前设备是否存在
     */
    public synchronized static boolean addDevice(ScanDeviceBean bean) {
        // The match is by MAC address only, and bean and its device must be non-null. Example: a
        // stored classic AA:BB and a new BLE AA:BB means the stored entry is removed and false is
        // returned; a stored BLE AA:BB and a new classic AA:BB returns true. A bean with a null
        // address never matches, and the method never adds bean to the list.
        boolean exists = false;
        for (int i = 0; i < scannedDevices.size(); i++) {
            if (bean.getDevice().getAddress() != null && bean.getDevice().getAddress().equals(scannedDevices.get(i).getDevice().getAddress())) {
                // the new device is not ble or the stored one is ble: already in the list
                if (!bean.isBle() || scannedDevices.get(i).isBle()) {
                    exists = true;
                    break;
                }
                // the stored device is not ble but the new one is: drop the stored entry and keep searching
                scannedDevices.remove(i);
            }
        }
        // Logs the result and the list size after any removals, for example "false/3".
        LogUtil.log(exists + "/" + scannedDevices.size());
        return exists;
    }

    /**
     * Returns true when the bean is flagged BLE or its address contains classicAddressFilter. A
     * null bean, device or address gives false.
     */
    public static boolean isBleDevice(ScanDeviceBean scanDeviceBean) {
        boolean isBleDevice = false;
        if (scanDeviceBean == null) return false;
        isBleDevice = scanDeviceBean.isBle();
        if (isBleDevice) return true;
        BluetoothDevice device = scanDeviceBean.getDevice();
        if (device == null) return false;
        if (device.getAddress() == null)
            return false;
        if (device.getAddress().indexOf(classicAddressFilter) >= 0)// address matches the filter: treated as ble
            isBleDevice = true;
        return isBleDevice;
    }

    /**
     * Returns true when the address contains either filter string. A null bean, device or address
     * gives false instead of throwing.
     */
    public static boolean matchesFilter(ScanDeviceBean deviceBean) {
        if (deviceBean == null) return false;
        BluetoothDevice device = deviceBean.getDevice();
        if (device == null) return false;
        if (device.getAddress() == null)
            return false;
        if (device.getAddress().indexOf(bleAddressFilter) >= 0 || device.getAddress().indexOf(classicAddressFilter) >= 0) {
            return true;
        }
        return false;
    }
}
