/*
 * Parses trimmed strings into int, long or float. Any failure, including a null string, gives the
 * default value (0 unless one is passed).
 */
package com.zalraria.utils;

/**
 * 数字解析：字符串为空或格式不对时返回默认值（不指定时为0）
 */
public class NumericUtils {

	public static int parseInt(String value, int defaultValue) {
		try {
			// A null value throws NullPointerException on trim, which is caught the same way as
			// bad formats.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	public static long parseLong(String value) {
		try {
			// Long has no default-taking overload; failures always give 0.
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
