package com.zalraria.core.exception;

/**
 * 网络请求异常
 * 
 *
 */
public class NetworkRequestException extends Exception {

	/**
	 * 构造器
	 *
	 * @param msg the msg
	 */
	public NetworkRequestException(String msg) {
		// Only the message is passed on; no cause is kept.
		super(msg);
	}
}
