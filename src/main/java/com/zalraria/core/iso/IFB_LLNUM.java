/*
 * Variable numeric field: a 2-digit count in one BCD byte, then BCD digits, with pad choosing the
 * filler side.
 */
package com.zalraria.core.iso;

/**
 * 变长数字域，1字节BCD长度（数字个数）加BCD数据
 */
public class IFB_LLNUM extends ISOFieldPackager {

	public IFB_LLNUM(int len, String description, boolean pad) {
		super(len, description, 2, NUMERIC, pad);
	}
}
