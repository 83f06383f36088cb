package com.zalraria.core.exception;

/**
 * 交易发送异常
 * 
 *
 */
public class TransResponseException extends Exception {
	
	/**
	 * 构造函数
	 *
	 * @param msg the msg
	 */
	public TransResponseException(String msg) {
		// Only the message is passed on; no cause is kept.
		super(msg);
	}

}
