/* Stand-in for the Dynamicode P27 SDK (com.dynamicode.p26.mzf.lib.*): its byte helpers. */
package com.dynamicode.p26.mzf.lib.util;

import simreader.SimReader;

public class DCCharUtils {

	/** The characters of a string as bytes. */
	public static byte[] StringToByteArray(String s) {
		return s.getBytes();
	}

	public static byte[] hexString2ByteArray(String hex) {
		return SimReader.unhex(hex);
	}
}
