/*
 * Variable ASCII field whose 3-digit character count is packed as two BCD bytes before the text.
 */
package com.zalraria.core.iso;

/**
 * 变长字符域，2字节BCD长度加ASCII
 */
public class IFB_LLLCHAR extends ISOFieldPackager {

	public IFB_LLLCHAR(int len, String description) {
		super(len, description, 3, CHAR, false);
	}
}
