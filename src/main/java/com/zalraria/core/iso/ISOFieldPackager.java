/*
 * Shared encoder and decoder for one field, driven by the prefix digit count, data type and pad
 * flag that each subclass fixes. pack turns a String or byte[] into an optional BCD length prefix
 * plus data. unpack reads the same layout at an offset, puts the value in value[0] and returns the
 * bytes it consumed, so a caller can chain fields one after another.
 */
package com.zalraria.core.iso;

import com.zalraria.core.message.MessageException;
import com.zalraria.core.message.packager.IFieldPackager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * IFB_/IF_ 域打包的公共实现：长度前缀（0、2、3位数字，BCD）加数据，数据为
 * BCD数字（'='记作半字节D）、ASCII字符或二进制。
 */
abstract class ISOFieldPackager implements IFieldPackager {
	static final int NUMERIC = 0;
	static final int CHAR = 1;
	static final int BINARY = 2;

	/** 定长域的长度，变长域的最大长度（数字个数、字符数或字节数） */
	private final int len;
	private final String description;
	/** 长度前缀的位数：0 定长，2 LL，3 LLL */
	private final int prefix;
	private final int type;
	/** 奇数位数字时在左边补半字节（否则在右边补） */
	private final boolean pad;

	ISOFieldPackager(int len, String description, int prefix, int type, boolean pad) {
		this.len = len;
		this.description = description;
		this.prefix = prefix;
		this.type = type;
		this.pad = pad;
	}

	@Override
	public byte[] pack(Object value) throws MessageException {
		byte[] data;
		int n;
		if (type == BINARY) {
			data = (byte[]) value;
			n = data.length;
			// A fixed binary value shorter than len is zero-filled at the end; a longer one fails
			// the length check below.
			if (prefix == 0 && n < len) {
				data = Arrays.copyOf(data, len);
			}
		} else {
			String s = (String) value;
			n = s.length();
			if (prefix == 0 && n < len) {
				// 定长：数字左补0，字符右补空格
				StringBuilder sb = new StringBuilder(s);
				while (sb.length() < len) {
					if (type == NUMERIC) {
						sb.insert(0, '0');
					} else {
						sb.append(' ');
					}
				}
				s = sb.toString();
			}
			data = type == NUMERIC ? str2bcd(s, pad) : s.getBytes(StandardCharsets.ISO_8859_1);
		}
		// n is the length before fixed-length filling, so an overlong value fails here, while a
		// short one has already been filled to len.
		if (n > len) {
			throw new MessageException(description + ": 长度" + n + "超过" + len);
		}
		if (prefix == 0) {
			return data;
		}
		// The prefix is always left-filled BCD: with prefix 3 and n = 25, "025" becomes the bytes
		// 0x00 0x25.
		byte[] lenBytes = str2bcd(String.format("%0" + prefix + "d", n), true);
		byte[] b = new byte[lenBytes.length + data.length];
		System.arraycopy(lenBytes, 0, b, 0, lenBytes.length);
		System.arraycopy(data, 0, b, lenBytes.length, data.length);
		return b;
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) throws MessageException {
		int pos = offset;
		int n = len;
		if (prefix > 0) {
			// (prefix+1)/2 gives the prefix byte count: 1 for LL, 2 for LLL.
			check(b, pos, (prefix + 1) / 2);
			n = Integer.parseInt(bcd2str(b, pos, prefix, true));
			pos += (prefix + 1) / 2;
			if (n > len) {
				throw new MessageException(description + ": 长度" + n + "超过" + len);
			}
		}
		// Numeric data takes one byte per two digits, so 5 digits occupy 3 bytes; char and binary
		// data take n bytes.
		int size = type == NUMERIC ? (n + 1) / 2 : n;
		check(b, pos, size);
		if (type == NUMERIC) {
			value[0] = bcd2str(b, pos, n, pad);
		} else if (type == CHAR) {
			value[0] = new String(b, pos, n, StandardCharsets.ISO_8859_1);
		} else {
			value[0] = Arrays.copyOfRange(b, pos, pos + n);
		}
		// Returns the bytes consumed, prefix included, rather than the new position.
		return pos + size - offset;
	}

	private void check(byte[] b, int pos, int size) throws MessageException {
		if (pos + size > b.length) {
			throw new MessageException(description + ": 数据不足");
		}
	}

	/**
	 * 数字串转BCD，'='转为半字节D；奇数位时padLeft在左边补0，否则在右边补0
	 */
	private byte[] str2bcd(String s, boolean padLeft) throws MessageException {
		int n = s.length();
		byte[] b = new byte[(n + 1) / 2];
		// With an odd count and padLeft, digits start at nibble 1: "123" packs to 0x01 0x23;
		// without padLeft it packs to 0x12 0x30.
		int start = (n % 2 == 1 && padLeft) ? 1 : 0;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			// Character.digit with radix 16 also accepts A to F as nibbles; any other character
			// raises MessageException.
			int nibble = c == '=' ? 0x0D : Character.digit(c, 16);
			if (nibble < 0) {
				throw new MessageException(description + ": 非法字符 " + c);
			}
			int idx = start + i;
			b[idx / 2] |= (idx % 2 == 0) ? nibble << 4 : nibble;
		}
		return b;
	}

	private static String bcd2str(byte[] b, int offset, int n, boolean padLeft) {
		StringBuilder sb = new StringBuilder(n);
		// Mirrors str2bcd: when padLeft is set and n is odd, it skips the leading filler nibble,
		// and it renders nibble D as '='.
		int start = (n % 2 == 1 && padLeft) ? 1 : 0;
		for (int i = start; i < start + n; i++) {
			int v = b[offset + i / 2];
			int nibble = (i % 2 == 0) ? (v >> 4) & 0x0F : v & 0x0F;
			sb.append(nibble == 0x0D ? '=' : Character.toUpperCase(Character.forDigit(nibble, 16)));
		}
		return sb.toString();
	}
}
