/*
 * Fixed ASCII field of len characters, space-filled on the right when shorter; longer input fails.
 */
package com.zalraria.core.iso;

/**
 * 定长字符域，ASCII，右补空格
 */
public class IF_CHAR extends ISOFieldPackager {

	public IF_CHAR(int len, String description) {
		super(len, description, 0, CHAR, false);
	}
}
