package com.zalraria.core.ext;

/**
 * 
 * 报文类型
 * 
 */
public class PackageType {

	/**
	 * 数据封包
	 */
	public static final String ISO = "0";

	/**
	 * 原文
	 */
	public static final String BYTES = "1";

}
