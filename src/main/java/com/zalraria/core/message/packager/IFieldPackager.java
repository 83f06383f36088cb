package com.zalraria.core.message.packager;

import com.zalraria.core.message.MessageException;

/**
 * 单个域的打包、解包
 */
public interface IFieldPackager {

	/**
	 * 打包
	 *
	 * @param value 域值，数字/字符域为String，二进制域为byte[]
	 * @return 打包后的数据（含长度前缀）
	 * @throws MessageException 域值超长或非法
	 */
	byte[] pack(Object value) throws MessageException;

	/**
	 * 解包
	 *
	 * @param b the data
	 * @param offset 域的起始位置
	 * @param value 解出的域值放在value[0]
	 * @return 该域占用的字节数（含长度前缀）
	 * @throws MessageException 数据不足或非法
	 */
	int unpack(byte[] b, int offset, Object[] value) throws MessageException;
}
