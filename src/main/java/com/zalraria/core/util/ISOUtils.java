/*
 * Static byte and hex helpers used by the packagers, ciphers and field parsers, plus a hex dump
 * for logging that tolerates null.
 */
package com.zalraria.core.util;

/**
 * 字节、十六进制工具
 */
public class ISOUtils {

	/**
	 * 字节转十六进制字符串（大写）
	 */
	public static String hexString(byte[] b) {
		return hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// Each byte yields its high nibble and then its low nibble, so 0x5A becomes "5A".
			sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0x0F, 16)));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节
	 */
	public static byte[] hex2byte(String s) {
		// An odd-length string drops its last character; each pair of characters is parsed as base
		// 16.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * 取子数组：从offset起取len个字节，超出数组末尾的部分不取
	 */
	public static byte[] subarray(byte[] b, int offset, int len) {
		// The count is clipped to the bytes left after offset and never goes negative: for an
		// array of length 10, offset 8 and len 5, it copies 2 bytes.
		int n = Math.max(0, Math.min(len, b.length - offset));
		byte[] c = new byte[n];
		System.arraycopy(b, offset, c, 0, n);
		return c;
	}

	/**
	 * 按位异或，长度取较短者
	 */
	public static byte[] xor(byte[] a, byte[] b) {
		// Bytes beyond the shorter array's length are ignored.
		byte[] c = new byte[Math.min(a.length, b.length)];
		for (int i = 0; i < c.length; i++) {
			c[i] = (byte) (a[i] ^ b[i]);
		}
		return c;
	}

	/**
	 * 左补字符到len位
	 */
	public static String padLeft(String s, int len, char c) {
		StringBuilder sb = new StringBuilder();
		// A string already at or past len comes back unchanged, not cut.
		for (int i = s.length(); i < len; i++) {
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	/**
	 * 右补F到len位
	 */
	public static String strpadf(String s, int len) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append('F');
		}
		return sb.toString();
	}

	/**
	 * 整数转len个字节
	 */
	public static byte[] intToBytes(int value, int len, boolean bigEndian) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			// Byte i takes bits 8i to 8i+7: for 0x1234 with len 2, big-endian gives 0x12 0x34 and
			// little-endian 0x34 0x12. Higher bytes beyond len are dropped.
			byte v = (byte) (value >>> (8 * i));
			b[bigEndian ? len - 1 - i : i] = v;
		}
		return b;
	}

	/**
	 * 十进制字符串转整数
	 */
	public static int parseInt(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * 日志输出
	 */
	public static class Dump {

		public static String getHexDump(byte[] b) {
			return b == null ? "null" : hexString(b);
		}
	}
}
