/*
 * Gives fixed directory paths under external storage for the bletest folders: config, scripts,
 * script management, logs, default logs and default scripts. Each path ends in a slash, so a file
 * name can be appended directly. It also reports the device's SDK level.
 */
package com.sollanex.tkb.btjar.util;

import android.os.Build;
import android.os.Environment;

public class StoragePaths {
    public static final String configDir = Environment.getExternalStorageDirectory() + "/bletest/config/";
    public static final String scriptDir = Environment.getExternalStorageDirectory() + "/bletest/script/";
    public static final String scriptManaDir = Environment.getExternalStorageDirectory() + "/bletest/scriptmana/";//脚本管理目录
    public static final String defaultLogDir = Environment.getExternalStorageDirectory() + "/bletest/defaultlog/";
    public static final String logDir = Environment.getExternalStorageDirectory() + "/bletest/log/";
    public static final String defaultScriptDir = Environment.getExternalStorageDirectory() + "/bletest/defaultscript/";

    /**
     * Returns Build.VERSION.SDK_INT, the API level of the device the app runs on.
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
