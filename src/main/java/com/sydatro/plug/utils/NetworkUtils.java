/*
 * Finds the device's MAC address. On API 23 and above it reads sysfs: first it runs a shell cat of
 * the wlan0 address, and if that gives nothing it reads eth0's address file. Below API 23 it asks
 * WifiManager. readFileText and readAll are the file helpers used by that eth0 fallback.
 */
package com.sydatro.plug.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

public class NetworkUtils {
    
    public static String getWifiMacAddress(Context context) {
	// The context must be non-null, because it is dereferenced directly.
	WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	return wm.getConnectionInfo().getMacAddress();
    }
   
    /**
     * 获取mac地址，部分手机获取不到时，使用方式
     */
    public static String getShellMacAddress() {
	String str = "";
	String macSerial = "";
		 
	Process pp = null;
	try {
	    pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
	    InputStreamReader ir = new InputStreamReader(pp.getInputStream());
	    LineNumberReader input = new LineNumberReader(ir);
		 
	    // Keeps the first non-null line and stops reading. If the command prints nothing,
	    // macSerial is left as it was initialised.
	    for (; null != str;) {
	        str = input.readLine();
		if (str != null) {
		    macSerial = str.trim();// 去空格
		    break;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (pp != null) {
		// The process is destroyed whether reading succeeded or threw.
		pp.destroy();
	    }
	}
	if((macSerial == null)||"".equals(macSerial)){
	    try {
		// The text is uppercased and cut to 17 characters, the length of six colon-separated
		// pairs. A shorter file throws, which is caught here. The wlan0 result above is not
		// uppercased.
		macSerial = readFileText("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {
        	e.printStackTrace();
            }
	}
	return macSerial;
    }
    public static String readFileText(String filePath) throws IOException {  
	    FileReader fileReader = new FileReader(filePath);  
	    String text = readAll(fileReader);  
	    fileReader.close();  
	    return text;  
	}  
	public static String readAll(Reader rd) throws IOException {  
	    StringBuilder sb = new StringBuilder();  
	    char[] buffer = new char[4096];  
	    // read returns -1 at end of input, and each chunk of up to 4096 chars is appended until
	    // then.
	    int numChars = rd.read(buffer);  
	    while (numChars >= 0) {  
	        sb.append(buffer, 0, numChars);  
	        numChars = rd.read(buffer);  
	    }  
	    return sb.toString();  
	}  
    /**
     * 获取mac地址的公共方法
     * 
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
	String macAddress = null;
	// The API level alone decides which source is used. A null or empty result is not retried
	// through the other source.
	if(Build.VERSION.SDK_INT >= 23) {
            try {
		macAddress = getShellMacAddress();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
        } else {
	    macAddress = NetworkUtils.getWifiMacAddress(context);
        }
	return macAddress;
    }
}
