/*
 * Holds the classic Bluetooth serial service UUID as a string constant.
 */
package com.sollanex.tkb.btjar.helper.bt;

public class BtConstants {
    /**
     * 经典蓝牙串口服务(SPP) UUID
     */
    public static final String SERVICE_UUID = "00001101-0000-1000-8000-00805F9B34FB";
}
