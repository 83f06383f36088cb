package com.zalraria.device;

/**
 * 卡类型
 */
public enum CardType {
	/** 磁条卡 */
	SWIPER,
	/** IC卡 */
	ICCARD;
}
