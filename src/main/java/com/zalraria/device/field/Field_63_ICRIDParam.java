/*
 * Splits an IC public-key query response into its flag byte and TLV entries, each starting at a
 * 9F06 tag.
 */
package com.zalraria.device.field;

import java.util.List;

/**
 * IC卡公钥查询应答（62域）：1字节标志（'2'表示还有后续）+ 若干公钥条目（9F06 RID、9F22 索引等TLV）
 */
public class Field_63_ICRIDParam {
	private int flag;
	private List<byte[]> rids;

	public Field_63_ICRIDParam(byte[] data) {
		flag = data[0];
		// TLV scanning starts after the flag byte, at offset 1.
		rids = TLV.split(data, 1);
	}

	public int getFlag() {
		return flag;
	}

	/**
	 * 每个条目为从9F06起的TLV数据，下载公钥时原样上送
	 */
	public List<byte[]> getRids() {
		return rids;
	}
}
