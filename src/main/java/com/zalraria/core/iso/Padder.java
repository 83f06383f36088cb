package com.zalraria.core.iso;

import com.zalraria.core.message.MessageException;

/**
 * 填充策略
 */
public interface Padder {

	/**
	 * 填充到maxLen，超长时抛出异常
	 */
	String pad(String src, int maxLen) throws MessageException;

	/**
	 * 去掉填充
	 */
	String unpad(String src) throws MessageException;
}
