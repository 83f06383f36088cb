/*
 * Packs and unpacks a message from an array indexed by field number, using per-field packagers
 * that a subclass installs through setFieldPackager before any pack or unpack call. pack derives
 * the 8-byte bitmap from the non-null fields, then writes the type, the bitmap and each present
 * field in ascending order. unpack reads them back in that same order, advancing an offset by the
 * byte count each field packager reports.
 */
package com.zalraria.core.iso;

import com.zalraria.core.message.MessageException;
import com.zalraria.core.message.packager.IFieldPackager;

import java.io.ByteArrayOutputStream;

/**
 * ISO8583报文打包、解包：报文类型（第0域）、8字节主位图（第1域）、第2至64域。
 * 域值数组以域号为下标，数字/字符域为String，二进制域为byte[]，null为不出现。
 */
public abstract class ISOBasePackager {
	private IFieldPackager[] fieldPackager;

	protected void setFieldPackager(IFieldPackager[] fld) {
		this.fieldPackager = fld;
	}

	/**
	 * 打包，位图由已设置的域生成
	 *
	 * @param fields 域值，fields[0]为报文类型，fields[1]不用
	 * @return 报文类型 + 位图 + 各域
	 * @throws MessageException 域值超长或非法
	 */
	public byte[] pack(Object[] fields) throws MessageException {
		byte[] bitmap = new byte[8];
		for (int i = 2; i < fields.length && i < fieldPackager.length; i++) {
			if (fields[i] != null) {
				// Field i maps to bit i-1, counted from the high bit of byte 0: field 2 sets 0x40
				// in byte 0, field 64 sets 0x01 in byte 7. The loop never sets bit 0, the
				// secondary-bitmap flag.
				bitmap[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, fieldPackager[0].pack(fields[0]));
		write(out, fieldPackager[1].pack(bitmap));
		for (int i = 2; i < fields.length && i < fieldPackager.length; i++) {
			if (fields[i] != null) {
				write(out, fieldPackager[i].pack(fields[i]));
			}
		}
		return out.toByteArray();
	}

	/**
	 * 解包
	 *
	 * @param b 报文类型 + 位图 + 各域
	 * @return 域值，下标为域号，fields[1]为位图
	 * @throws MessageException 数据不足或非法
	 */
	public Object[] unpack(byte[] b) throws MessageException {
		Object[] fields = new Object[fieldPackager.length];
		Object[] value = new Object[1];
		int offset = fieldPackager[0].unpack(b, 0, value);
		fields[0] = value[0];
		offset += fieldPackager[1].unpack(b, offset, value);
		byte[] bitmap = (byte[]) value[0];
		fields[1] = bitmap;
		// Field 1's bit marks a secondary bitmap, which is rejected, so only fields 2 to 64 can
		// follow.
		if ((bitmap[0] & 0x80) != 0) {
			throw new MessageException("不支持第二位图");
		}
		for (int i = 2; i <= 64; i++) {
			if ((bitmap[(i - 1) / 8] & (0x80 >> ((i - 1) % 8))) != 0) {
				// A bit set for a field with no packager fails at once, because the offset of
				// every later field would be unknown.
				if (i >= fieldPackager.length) {
					throw new MessageException("未定义的域:" + i);
				}
				offset += fieldPackager[i].unpack(b, offset, value);
				fields[i] = value[0];
			}
		}
		return fields;
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}
}
