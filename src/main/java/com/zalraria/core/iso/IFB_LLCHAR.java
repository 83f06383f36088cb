/*
 * Variable ASCII field whose 2-digit character count goes first as one BCD byte.
 */
package com.zalraria.core.iso;

/**
 * 变长字符域，1字节BCD长度加ASCII
 */
public class IFB_LLCHAR extends ISOFieldPackager {

	public IFB_LLCHAR(int len, String description) {
		super(len, description, 2, CHAR, false);
	}
}
