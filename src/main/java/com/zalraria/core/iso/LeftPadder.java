/*
 * Left-fills a string with one fixed character up to a maximum length, and strips that character
 * from the front again.
 */
package com.zalraria.core.iso;

import com.zalraria.core.message.MessageException;

/**
 * 左填充
 */
public class LeftPadder implements Padder {
	private char pad;

	public LeftPadder(char pad) {
		this.pad = pad;
	}

	@Override
	public String pad(String src, int maxLen) throws MessageException {
		// Longer input fails rather than being cut.
		if (src.length() > maxLen) {
			throw new MessageException("数据长度" + src.length() + "超过" + maxLen + ":" + src);
		}
		StringBuilder sb = new StringBuilder(maxLen);
		for (int i = src.length(); i < maxLen; i++) {
			sb.append(pad);
		}
		return sb.append(src).toString();
	}

	@Override
	public String unpad(String src) throws MessageException {
		// Every leading pad character is removed, so with '0' the value "000" unpads to an empty
		// string.
		int i = 0;
		while (i < src.length() && src.charAt(i) == pad) {
			i++;
		}
		return src.substring(i);
	}
}
