/*
 * Maps payment methods to the fixed ints 0 to 3 and back.
 */
package com.zalraria.model;

/** 收款方式 */
public enum PayType {
	// 刷卡支付
	POS(0),
	// 在线支付
	ONLINE(1),
	// 微信支付
	WEIXIN(2),
	// 快捷支付
	QUICKPAY(3);

	private int value;

	private PayType(int value) {
		this.value = value;
	}

	/** 未知的值按刷卡支付处理 */
	public static PayType parse(int intValue) {
		// Linear search over the four constants; any other int, such as -1 or 7, returns POS.
		for (PayType t : values()) {
			if (t.value == intValue) {
				return t;
			}
		}
		return POS;
	}

	public int getIntValue() {
		return value;
	}
}
