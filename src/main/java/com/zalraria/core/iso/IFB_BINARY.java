/*
 * Fixed binary field of len bytes with no prefix; shorter data is zero-filled at the end.
 */
package com.zalraria.core.iso;

/**
 * 定长二进制域
 */
public class IFB_BINARY extends ISOFieldPackager {

	public IFB_BINARY(int len, String description) {
		super(len, description, 0, BINARY, false);
	}
}
