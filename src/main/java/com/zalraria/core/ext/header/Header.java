package com.zalraria.core.ext.header;

import com.zalraria.log.ILoggerSetter;

/**
 * 
 * 报文头打包解包
 * 
 *
 */
public interface Header extends ILoggerSetter {

	/**
	 * 报文头的长度
	 *
	 * @return the length
	 */
	int getLength();

	/**
	 * 封包
	 *
	 * @return the byte[]
	 */
	byte[] pack();

	/**
	 * 解包
	 *
	 * @param b the b
	 * @param offset the offset
	 * @return the int
	 */
	int unpack(byte[] b, int offset);
}
