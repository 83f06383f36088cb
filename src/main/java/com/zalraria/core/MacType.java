package com.zalraria.core;

/**
 * Mac运算类型
 * 
 *
 */
public enum MacType {
	/**ECB运算*/
	ECB,
	/**X919普通运算*/
	X919,
	/**X919分组运算*/
	X919Block;
}
