package com.zalraria.core.ext.header.iso;

import com.zalraria.core.ext.header.AbstractHeader;
import com.zalraria.core.util.ISOUtils;

/**
 * 
 * ISO报文头
 * 
 */
public class NISOHeader extends AbstractHeader {
	private static final int LEN_APPTYPE = 1;

	private static final int LEN_STANDARD = 1;

	private static final int LEN_RESERVED = 4;

	protected byte appType = 0x60;

	protected byte standard = 0x31;

	/**
	 * unpack0 copies into this same array, so all four default bytes are overwritten in place.
	 */
	protected byte[] reserved = new byte[] { 0x0, 0x31, 0x01, 0x01 };

	/**
	 * Gets the app type.
	 *
	 * @return the app type
	 */
	public byte getAppType() {
		return appType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalraria.core.ext.header.AbstractHeader#getLength()
	 */
	@Override
	public int getLength() {
		// Fixed at 6 bytes: 1 app type, 1 standard and 4 reserved.
		return LEN_APPTYPE + LEN_STANDARD + LEN_RESERVED;
	}

	/**
	 * Gets the standard.
	 *
	 * @return the standard
	 */
	public byte getStandard() {
		return standard;
	}

	/**
	 * 封包
	 *  (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#pack0()
	 */
	@Override
	protected byte[] pack0() {
		byte b[] = new byte[this.getLength()];
		System.arraycopy(new byte[] { appType }, 0, b, 0, LEN_APPTYPE);
		System.arraycopy(new byte[] { standard }, 0, b, LEN_APPTYPE,
				LEN_STANDARD);
		System.arraycopy(reserved, 0, b, LEN_APPTYPE + LEN_STANDARD,
				LEN_RESERVED);
		return b;
	}

	/**
	 * Sets the app type.
	 *
	 * @param appType the new app type
	 */
	public void setAppType(byte appType) {
		this.appType = appType;
	}

	/**
	 * Sets the standard.
	 *
	 * @param standard the new standard
	 */
	public void setStandard(byte standard) {
		this.standard = standard;
	}

	/**
	 * 打印
	 *  (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(ISO报文头:[");
		// appType and standard print as signed decimal numbers, not hex.
		sb.append("应用类别:").append(appType).append(',');
		sb.append("协议规范:").append(standard).append(',');
		sb.append("保留字段:").append(ISOUtils.Dump.getHexDump(this.reserved));
		sb.append("])");
		return sb.toString();
	}

	/**
	 * 解包
	 *  (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#unpack0(byte[])
	 */
	@Override
	protected void unpack0(byte[] header) {
		this.appType = header[0];
		this.standard = header[1];
		// header must hold at least 6 bytes; AbstractHeader.unpack supplies exactly getLength().
		System.arraycopy(header, 2, this.reserved, 0, LEN_RESERVED);
	}

}
