/* Stand-in for the Newland ME reader SDK (com.newland.*): its hex helpers. */
package com.newland.mtype.util;

import simreader.SimReader;

public class ISOUtils {

	public static byte[] hex2byte(String s) {
		return SimReader.unhex(s);
	}

	public static String hexString(byte[] b) {
		return SimReader.hex(b);
	}

	/** Strips the pad character from the right. */
	public static String unPadRight(String s, char c) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == c)
			end--;
		return s.substring(0, end);
	}
}
