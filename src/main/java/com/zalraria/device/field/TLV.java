/*
 * scan walks BER-TLV data once and records positions. parse builds a tag-to-value map from those
 * positions, and split builds a list of entries cut at each 9F06 tag.
 */
package com.zalraria.device.field;

import com.zalraria.core.util.ISOUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BER-TLV解析（IC卡参数下载的62域）
 */
class TLV {

	/**
	 * 解析为 标签(十六进制大写) -> 值
	 */
	static Map<String, byte[]> parse(byte[] b, int offset) {
		Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
		for (int[] t : scan(b, offset)) {
			// The key is the tag bytes in uppercase hex; a repeated tag keeps its last value but
			// its first position.
			map.put(ISOUtils.hexString(b, t[0], t[1] - t[0]), ISOUtils.subarray(b, t[2], t[3]));
		}
		return map;
	}

	/**
	 * 按标签9F06分成条目，每个条目为从9F06起到下一个9F06前的TLV数据
	 */
	static List<byte[]> split(byte[] b, int offset) {
		List<byte[]> list = new ArrayList<byte[]>();
		int start = -1;
		for (int[] t : scan(b, offset)) {
			if ("9F06".equals(ISOUtils.hexString(b, t[0], t[1] - t[0]))) {
				if (start >= 0) {
					// Each entry runs from one 9F06 up to just before the next, and the last runs
					// to the end of the array; bytes before the first 9F06 are dropped.
					list.add(ISOUtils.subarray(b, start, t[0] - start));
				}
				start = t[0];
			}
		}
		if (start >= 0) {
			list.add(ISOUtils.subarray(b, start, b.length - start));
		}
		return list;
	}

	/**
	 * 每个TLV：{标签起始, 标签结束(长度起始), 值起始, 值长度}
	 */
	private static List<int[]> scan(byte[] b, int offset) {
		List<int[]> list = new ArrayList<int[]>();
		int i = offset;
		while (i < b.length) {
			int tag = i++;
			// If the low five bits are all set, the tag has more bytes, which continue while their
			// top bit is 1; for example 9F 06 is a two-byte tag.
			if ((b[tag] & 0x1F) == 0x1F) {
				while ((b[i++] & 0x80) != 0) {
				}
			}
			int tagEnd = i;
			int len = b[i++] & 0xFF;
			// A length byte over 0x80 means its low seven bits count the big-endian length bytes
			// that follow: 81 C8 gives a length of 200.
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n; k++) {
					len = (len << 8) | (b[i++] & 0xFF);
				}
			}
			list.add(new int[] { tag, tagEnd, i, len });
			i += len;
		}
		return list;
	}
}
