/* Stand-in for the Dynamicode P27 SDK (com.dynamicode.p26.mzf.lib.*): its PIN block helper. */
package com.dynamicode.p26.mzf.lib.util;

import simreader.SimReader;

public class DCPackageOrder {

	/** The PIN field without the PAN (0, length, PIN, F padding), as hex. */
	public static String getPinBlockNoPan(String pin) {
		return SimReader.pinField(pin);
	}
}
