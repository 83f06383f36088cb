/*
 * Checked exception the packagers throw for overlong, malformed or truncated field data.
 */
package com.zalraria.core.message;

/**
 * 报文打包、解包异常
 */
public class MessageException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}
}
