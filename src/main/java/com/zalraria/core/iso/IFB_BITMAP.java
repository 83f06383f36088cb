/*
 * Bitmap packed as a fixed binary field with no length prefix; shorter data is zero-filled up to
 * len bytes.
 */
package com.zalraria.core.iso;

/**
 * 位图（8字节主位图）
 */
public class IFB_BITMAP extends ISOFieldPackager {

	public IFB_BITMAP(int len, String description) {
		super(len, description, 0, BINARY, false);
	}
}
