/*
 * Variable binary field whose 3-digit byte count is packed as two BCD bytes, left nibble zero.
 */
package com.zalraria.core.iso;

/**
 * 变长二进制域，2字节BCD长度（字节数）加数据
 */
public class IFB_LLLBINARY extends ISOFieldPackager {

	public IFB_LLLBINARY(int len, String description) {
		super(len, description, 3, BINARY, false);
	}
}
