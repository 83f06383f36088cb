/*
 * Packs and unpacks a five-byte TPDU header: one raw id byte, then a two-byte destination and a
 * two-byte source, both kept as hex strings. The inherited unpack checks the buffer length, copies
 * exactly five bytes and hands them to unpack0. pack0 turns the stored hex strings back into
 * bytes. newSwapInstance builds a header whose source and destination are exchanged.
 */
package com.zalraria.core.ext.header;

import com.zalraria.core.util.ISOUtils;

import org.apache.log4j.Logger;

/**
 * 
 * TPDU头
 * 
 */
public class TPDUHeader extends AbstractHeader {
	private static final long serialVersionUID = 1L;

	protected static final int LEN_TPDUID = 1;

	protected static final int LEN_TPDUDST = 2;

	protected static final int LEN_TPDUSRC = 2;

	private String dst;

	private String src;

	private byte tpduId;

	/**
	 * A separate logger from the one in AbstractHeader, so pack0's debug lines still go here after
	 * setLogger replaces the base logger.
	 */
	private Logger logger = Logger.getLogger(TPDUHeader.class);

	private String getDstFromHeader(byte[] header) {
		// Returns null when the header is shorter than five bytes; otherwise returns bytes 1 and 2
		// as hex text.
		if (header.length >= LEN_TPDUID + LEN_TPDUDST + LEN_TPDUSRC)
			return ISOUtils.hexString(header, LEN_TPDUID, LEN_TPDUDST);
		else
			return null;
	}

	private String getSrcFromHeader(byte[] header) {
		// Same length rule as above; reads bytes 3 and 4, just after the destination.
		if (header.length >= LEN_TPDUID + LEN_TPDUDST + LEN_TPDUSRC)
			return ISOUtils.hexString(header, LEN_TPDUID + LEN_TPDUDST,
					LEN_TPDUSRC);
		else
			return null;
	}

	/**
	 * for test
	 *
	 * @param args the arguments
	 */
	public static final void main(String[] args) {
		TPDUHeader tpdu = new TPDUHeader();
		// The test string splits into id "0a", destination "010b" and source "cdef".
		String id = "0a010bcdef".substring(0, 2);
		String dst = "0a010bcdef".substring(2, 6);
		String src = "0a010bcdef".substring(6, 10);
		tpdu.setTpduId(ISOUtils.hex2byte(id)[0]);
		tpdu.setDestination(dst);
		tpdu.setSource(src);
		System.out.println(tpdu);
		System.out.println(ISOUtils.Dump.getHexDump(tpdu.pack()));
		// The swapped copy packs with source and destination exchanged, and unpacking its own
		// packed bytes gives the same header back.
		tpdu = tpdu.newSwapInstance();
		tpdu.unpack(tpdu.pack(), 0);
		System.out.println(ISOUtils.Dump.getHexDump(tpdu.pack()));
	}

	/**
	 * TPDU目标地址
	 *
	 * @return the destination
	 */
	public String getDestination() {
		return dst;
	}

	/**
	 *  (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#getLength()
	 */
	@Override
	public int getLength() {
		return LEN_TPDUID + LEN_TPDUDST + LEN_TPDUSRC;
	}

	/**
	 * TPDU源地址
	 *
	 * @return the source
	 */
	public String getSource() {
		return src;
	}

	/**
	 * TPDU标识
	 *
	 * @return the tpdu id
	 */
	public byte getTpduId() {
		return tpduId;
	}

	/**
	 * 新的分身，源地址和目标地址交换
	 *
	 * @return the TPDU头
	 */
	public TPDUHeader newSwapInstance() {
		// Only the id and the two addresses are carried over; the new instance starts with default
		// loggers.
		TPDUHeader swapIns = new TPDUHeader();
		swapIns.setTpduId(this.tpduId);
		swapIns.setSource(this.dst);
		swapIns.setDestination(this.src);
		return swapIns;
	}

	/**
	 * TPDU封包
	 *  (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#pack0()
	 */
	@Override
	public byte[] pack0() {
		byte[] b = new byte[LEN_TPDUID + LEN_TPDUDST + LEN_TPDUSRC];
		// The id is written as a raw byte at offset 0, with no hex conversion.
		b[0] = tpduId;
		byte[] dstByte = ISOUtils.hex2byte(this.dst);
		logger.debug("打包目标地址:" + ISOUtils.Dump.getHexDump(dstByte));
		// Only the first two converted bytes are copied; if the hex string yields fewer than two
		// bytes, arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(dstByte, 0, b, LEN_TPDUID, LEN_TPDUDST);
		byte[] srcByte = ISOUtils.hex2byte(this.src);
		logger.debug("打包源地址:" + ISOUtils.Dump.getHexDump(srcByte));
		System.arraycopy(srcByte, 0, b, LEN_TPDUID + LEN_TPDUDST, LEN_TPDUSRC);
		logger.debug("TPDU报文头:[" + ISOUtils.Dump.getHexDump(b) + "]");
		return b;
	}

	/**
	 * 目标地址
	 *
	 * @param destination the dst to set
	 */
	public void setDestination(String destination) {
		this.dst = destination;
	}

	/**
	 * 源地址
	 *
	 * @param source the src to set
	 */
	public void setSource(String source) {
		this.src = source;
	}

	/**
	 * TPDU标识
	 *
	 * @param tpduId the tpduId to set
	 */
	public void setTpduId(byte tpduId) {
		this.tpduId = tpduId;
	}

	/**
	 *  (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(TPDU报文头:[");
		sb.append("ID:").append(
				ISOUtils.Dump.getHexDump(new byte[] { this.tpduId })).append(
				',');
		sb.append("目的地址:").append(this.dst).append(',');
		sb.append("源地址:").append(this.src).append("])");
		return sb.toString();
	}

	/**
	 * TPDU解包
	 *  (non-Javadoc)
	 * @see com.zalraria.core.ext.header.AbstractHeader#unpack0(byte[])
	 */
	@Override
	protected void unpack0(byte[] header) {
		// AbstractHeader.unpack passes exactly getLength() bytes, so index 0 and both address
		// reads are in range there.
		this.tpduId = header[0];
		this.dst = getDstFromHeader(header);
		this.src = getSrcFromHeader(header);
	}
}
