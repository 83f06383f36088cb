/*
 * Parses an AID parameter download response as BER-TLV into a tag map that keeps insertion order,
 * and exposes each parameter by its tag. Any absent tag returns an empty array.
 */
package com.zalraria.device.field;

import com.zalraria.core.util.ISOUtils;

import java.util.Map;

/**
 * AID参数下载应答（62域），TLV：9F06 AID，DF01 应用选择指示符，9F09 应用版本号，
 * DF11/DF12/DF13 TAC缺省/联机/拒绝，9F1B 最低限额，DF15 偏置随机选择阈值，
 * DF16 偏置随机选择最大目标百分数，DF17 随机选择目标百分数，DF14 缺省DDOL，
 * DF18 联机PIN支持能力，DF19 随机选择指示
 */
public class Field_63_AID {
	private Map<String, byte[]> tlv;

	public Field_63_AID(byte[] data) {
		// Parsing starts at offset 0, so every byte of the data is read as TLV with no flag byte
		// in front.
		tlv = TLV.parse(data, 0);
	}

	private byte[] get(String tag) {
		byte[] v = tlv.get(tag);
		// An absent tag gives a fresh empty array rather than null, so callers can check length
		// without a null test.
		return v == null ? new byte[0] : v;
	}

	public byte[] getApplicationIdentifier() {
		return get("9F06");
	}

	public byte[] getAidMatch() {
		return get("DF01");
	}

	public byte[] getVersionNum() {
		return get("9F09");
	}

	public byte[] getTacDefault() {
		return get("DF11");
	}

	public byte[] getTacOnline() {
		return get("DF12");
	}

	public byte[] getTacReject() {
		return get("DF13");
	}

	public byte[] getFloorLimit() {
		return get("9F1B");
	}

	public byte[] getOffsetRdmSlect() {
		return get("DF15");
	}

	public byte[] getOffsetRdmMax() {
		return get("DF16");
	}

	public byte[] getRdmSelectTarget() {
		return get("DF17");
	}

	public byte[] getDdol() {
		return get("DF14");
	}

	public byte[] getPinSupport() {
		return get("DF18");
	}

	public byte[] getRdmSelectIndicator() {
		return get("DF19");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("AID参数[");
		// Tags are listed in the order they appeared in the data, with values as uppercase hex.
		for (Map.Entry<String, byte[]> e : tlv.entrySet()) {
			sb.append(e.getKey()).append('=').append(ISOUtils.hexString(e.getValue())).append(' ');
		}
		return sb.append(']').toString();
	}
}
