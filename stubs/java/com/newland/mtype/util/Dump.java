/* Stand-in for the Newland ME reader SDK (com.newland.*): its hex dump helper. */
package com.newland.mtype.util;

import simreader.SimReader;

public class Dump {

	public static String getHexDump(byte[] b) {
		return b == null ? "null" : SimReader.hex(b);
	}
}
