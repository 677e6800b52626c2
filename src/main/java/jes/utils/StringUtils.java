/*
 * Null-safe string equality, and a check for non-null, non-zero length without trimming.
 */
package jes.utils;

/**
 * 字符串比较工具
 */
public class StringUtils {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
