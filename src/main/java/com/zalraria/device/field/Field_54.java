/*
 * Reads the available balance from field 54's repeated 20-character groups.
 */
package com.zalraria.device.field;

/**
 * 54域 余额：每组20字符，账户类型(2) + 余额类型(2) + 货币代码(3) + 余额符号C/D(1) + 金额(12，单位分)
 */
public class Field_54 {
	private String data;

	public Field_54(byte[] data) {
		this.data = new String(data);
	}

	/**
	 * 可用余额（余额类型02，没有时取第一组），单位分，D为负
	 */
	public String getAvailableBalance() {
		// Starts with the first group, and each later group of type 02 replaces it, so the last 02
		// group wins; a sign 'D' with amount 000000001234 yields "-000000001234".
		String group = data.substring(0, 20);
		for (int i = 0; i + 20 <= data.length(); i += 20) {
			if ("02".equals(data.substring(i + 2, i + 4))) {
				group = data.substring(i, i + 20);
			}
		}
		return (group.charAt(7) == 'D' ? "-" : "") + group.substring(8);
	}
}
