/*
 * Receives scan progress as an int, then the finished result: a device list, one device and an
 * error.
 */
package com.sollanex.tkb.btjar.callback;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

import java.util.List;

public interface ResultCallback {
    void onScanProgress(int progress);

    void onScanFinished(List<ScanDeviceBean> list, ScanDeviceBean sdb, BTException e);
}
