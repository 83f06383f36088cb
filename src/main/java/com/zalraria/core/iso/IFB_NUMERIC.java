/*
 * Fixed numeric field: zero-filled on the left to len digits, then packed as BCD.
 */
package com.zalraria.core.iso;

/**
 * 定长数字域，BCD压缩，左补0到len位
 */
public class IFB_NUMERIC extends ISOFieldPackager {

	public IFB_NUMERIC(int len, String description, boolean pad) {
		super(len, description, 0, NUMERIC, pad);
	}
}
