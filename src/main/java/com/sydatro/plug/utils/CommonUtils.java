/*
 * Static helpers shared across the app: the process-wide context, a debug switch read from
 * LogUtils, asset reading, device and network queries, and formatting of amounts and card numbers.
 * Several methods print a failure and return null or an empty string instead of throwing.
 * isNetworkAvailable and the number conversions do not catch.
 */
package com.sydatro.plug.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;

/**
 * 公共工具类
 */
public class CommonUtils {
	/**
	 * 全局context，由TkbApplication.onCreate设置
	 */
	public static Context context;

	/**
	 * 红包页的请求码
	 */
	public static final String EXTRA_REQUEST_CODE = "com.sollanex.tkb.EXTRA_REQUEST_CODE";

	public static boolean isDebug() {
		return LogUtils.debugEnabled;
	}

	/**
	 * 充值金额缓存的键前缀（后接城市代码）
	 */
	public static String getAmountKeyPrefix() {
		return "GJK_AMOUNT_";
	}

	/**
	 * 读取assets下的文件，失败返回null
	 */
	public static String readFile(Context ctx, String name) {
		try {
			InputStream in = ctx.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1. Decoding as UTF-8 happens only
			// after the whole file is buffered, so multibyte characters split across chunks stay
			// intact.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getImei(Context ctx) {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// imei keeps the empty string when the call throws, as it does without the phone-state
			// permission; getDeviceId itself can return null when no id is available.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imei;
	}

	public static String getVersionName(Context ctx) {
		return AppInfoUtils.getVersionName(ctx);
	}

	public static int getVersionCode(Context ctx) {
		return AppInfoUtils.getVersionCode(ctx);
	}

	public static String getSystemInfo() {
		return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * 本机的IPv4地址，取不到时返回""
	 */
	public static String getNetworkAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A 4-byte raw address is IPv4, so 16-byte IPv6 addresses and loopback are
					// skipped; the first match in interface enumeration order is returned.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and the absence of an active network both count as
		// offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 小米5手机（NFC需另行提示）
	 */
	public static boolean isMi5Device() {
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && "MI 5".equalsIgnoreCase(Build.MODEL);
	}

	/**
	 * 元，保留两位小数
	 */
	public static String formatAmount(float amount) {
		// The pattern 0.00 keeps at least one integer digit and exactly two decimals, e.g. 5f
		// gives 5.00 and 0.5f gives 0.50; DecimalFormat rounds half-even by default.
		return new DecimalFormat("0.00").format(amount);
	}

	/**
	 * 统计text中sub出现的次数（不重叠）
	 */
	public static int countOccurrences(String text, String sub) {
		int count = 0;
		// After each hit the search resumes past the end of the match, e.g. "aaaa" with "aa"
		// counts 2, not 3.
		for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length())) {
			count++;
		}
		return count;
	}

	/**
	 * 应用序列号（十六进制）转为十进制卡号
	 */
	public static String toSerialNo(String hex) {
		// Parsed as unsigned base 16, e.g. "1A" gives "26"; leading zeros disappear, and a non-hex
		// string throws NumberFormatException.
		return new BigInteger(hex, 16).toString();
	}

	/**
	 * 卡面印刷号：卡号去掉前导0
	 */
	public static String toPrintNo(String cardNo) {
		// The lookahead keeps the last character, so "000123" becomes "123" and "000" becomes "0"
		// instead of an empty string.
		return cardNo.replaceFirst("^0+(?=.)", "");
	}
}
