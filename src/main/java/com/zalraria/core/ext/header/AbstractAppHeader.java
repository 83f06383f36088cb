package com.zalraria.core.ext.header;

import com.zalraria.core.util.ISOUtils;

/**
 * 应用标识头
 * 
 *
 */
public abstract class AbstractAppHeader extends AbstractHeader {

	/**应用标识长度*/
	protected static final int LEN_APPTAG = 2;

	/**
	 * 应用标识
	 */
	protected byte[] appTag = new byte[LEN_APPTAG];

	/**
	 * 获取应用报文头长度
	 *
	 * @return the app header length
	 */
	protected abstract int getAppHeaderLength();

	/**
	 * 应用标识
	 *
	 * @return the app tag
	 */
	public byte[] getAppTag() {
		return appTag;
	}

	/**
	 * 应用标识，16进制字符串
	 *
	 * @return the app tag hex
	 */
	public String getAppTagHex() {
		return ISOUtils.Dump.getHexDump(appTag);
	}

	/* (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#getLength()
	 */
	@Override
	public int getLength() {
		// The two-byte app tag is counted ahead of the subclass part, so a 10-byte app header
		// gives 12.
		return this.getAppHeaderLength() + LEN_APPTAG;
	}

	/* (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#pack0()
	 */
	@Override
	protected byte[] pack0() {
		// The app tag goes first on the wire; unpack0 reads it back in the same order.
		return ISOUtils.concat(appTag, packAppHeader());
	}

	/**
	 * 打包的应用报文头数据
	 *
	 * @return the byte[]
	 */
	protected abstract byte[] packAppHeader();

	/**
	 * 应用标识
	 *
	 * @param appTag the new app tag
	 */
	public void setAppTag(byte[] appTag) {
		this.appTag = appTag;
	}

	/* (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#unpack0(byte[])
	 */
	@Override
	protected void unpack0(byte[] header) {
		// The first LEN_APPTAG bytes are the tag; all remaining bytes, whatever their count, go to
		// the subclass.
		appTag = ISOUtils.subarray(header, 0, LEN_APPTAG);
		unpackAppHeader(ISOUtils.subarray(header, LEN_APPTAG, header.length));
	}

	/**
	 * 解包解封应用报文头数据
	 *
	 * @param appHeader the app header
	 */
	protected abstract void unpackAppHeader(byte[] appHeader);
}
