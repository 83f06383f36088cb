/*
 * Variable numeric field: a 3-digit count in two BCD bytes, then BCD digits, with pad setting the
 * filler side.
 */
package com.zalraria.core.iso;

/**
 * 变长数字域，2字节BCD长度（数字个数）加BCD数据
 */
public class IFB_LLLNUM extends ISOFieldPackager {

	public IFB_LLLNUM(int len, String description, boolean pad) {
		super(len, description, 3, NUMERIC, pad);
	}
}
