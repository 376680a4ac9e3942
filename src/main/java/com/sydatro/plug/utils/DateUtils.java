/*
 * Formats and parses dates with a SimpleDateFormat created on each call from the caller's pattern.
 * The public static pattern strings are mutable values that callers can pass in.
 */
package com.sydatro.plug.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式工具
 */
public class DateUtils {
	public static String datePattern = "yyyy-MM-dd";
	public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
	public static String dateTimeMillisPattern = "yyyy-MM-dd HH:mm:ss.S";

	public static String dayPattern = "";
	public static String monthPattern = "";

	public static String chineseDatePattern = "yyyy年MM月dd";
	public static String chineseDateTimePattern = "yyyy年MM月dd日  HH时mm分ss秒";

	public static String defaultPattern = "";

	/**
	 * 按照指定格式返回当前时间
	 * 
	 * @param pattern
	 * @return
	 */
	public static String formatNow(String pattern) {
		return formatDate(new Date(), pattern);
	}

	/**
	 * 按照指定格式返回指定时间
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String formatDate(Date date, String pattern) {
		String dateString = "";
		// A null date returns "" instead of being formatted.
		if (date != null) {
			// A fresh formatter per call means no SimpleDateFormat is shared between threads,
			// since that class is not thread-safe.
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			dateString = dateFormat.format(date);
		}
		return dateString;
	}

	/**
	 * 字符串转Date
	 * 
	 * @param dateString
	 * @param pattern
	 * @return
	 */
	public static Date parseDate(String dateString, String pattern) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = null;
		try {
			// Text that cannot be parsed is printed and null is returned, so callers must check
			// the result.
			date = dateFormat.parse(dateString);
			return date;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}
}
