/*
 * Splits an IC card AID query response into its flag byte and raw TLV entries, each starting at a
 * 9F06 tag.
 */
package com.zalraria.device.field;

import java.util.List;

/**
 * IC卡AID参数查询应答（62域）：1字节标志（'2'表示还有后续）+ 若干AID条目（9F06 TLV）
 */
public class Field_63_ICCardParam {
	private int flag;
	private List<byte[]> aids;

	public Field_63_ICCardParam(byte[] data) {
		// The flag keeps the raw byte value, so the character '2' reads as 50.
		flag = data[0];
		aids = TLV.split(data, 1);
	}

	public int getFlag() {
		return flag;
	}

	/**
	 * 每个条目为完整的TLV数据，下载AID参数时原样上送
	 */
	public List<byte[]> getAids() {
		return aids;
	}
}
