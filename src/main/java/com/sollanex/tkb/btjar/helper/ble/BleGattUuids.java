/*
 * Maps four standard GATT UUIDs, two services and two characteristics, to readable names, filled
 * once by the static block at class load.
 */
package com.sollanex.tkb.btjar.helper.ble;

import java.util.HashMap;

/**
 * A small subset of standard GATT attribute UUIDs and their names.
 */
public class BleGattUuids {
    private static HashMap<String, String> serviceNames = new HashMap<String, String>();
    /**
     * Also used as the map key for its name, so the constant and the map entry cannot drift apart.
     */
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // Services.
        serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // Characteristics.
        serviceNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb",  "Manufacturer Name String");
    }
}
