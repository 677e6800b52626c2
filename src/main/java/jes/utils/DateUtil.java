/*
 * Static helpers that parse and format dates with SimpleDateFormat, and current-time strings built
 * from them; null input gives null.
 */
package jes.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	public static Date formatJavaDateTime(String s, String pattern) {
		if (s == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict parsing rejects values such as month 13 instead of rolling them into the next
		// year.
		format.setLenient(false);
		try {
			return format.parse(s.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期[" + s + "]不符合格式" + pattern, e);
		}
	}

	public static String formatDateTime(Date d, String pattern) {
		if (d == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(d);
	}

	public static String getNowTime() {
		return formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String getToday() {
		return formatDateTime(new Date(), "yyyy-MM-dd");
	}

	public static String getShortTimeStamp() {
		// Current milliseconds written in base 36, a short string of digits and lowercase letters.
		return Long.toString(System.currentTimeMillis(), 36);
	}

	public static String getYear2() {
		return formatDateTime(new Date(), "yy");
	}
}
