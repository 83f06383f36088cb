package com.zalraria.core.ext.header;

import com.zalraria.core.iso.LeftPadder;
import com.zalraria.core.iso.Padder;
import com.zalraria.core.message.MessageException;
import com.zalraria.core.util.ISOUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 
 * 报文头
 * 
 */
public abstract class AbstractHeader implements Header {

	private static final char C_PAD = ' ';

	/**
	 * One instance is shared by all headers; it pads with spaces on the left, and unpadStr strips
	 * them again.
	 */
	private static final Padder padder = new LeftPadder(C_PAD);

	private Logger logger = Logger.getLogger(AbstractHeader.class);

	/* (non-Javadoc)
	 * @see com.zalraria.core.ext.header.Header#pack()
	 */
	@Override
	public byte[] pack(){
		byte[] b = pack0();
		if(b != null){
			logger.debug("报文头 封包:[" + ISOUtils.Dump.getHexDump(b) + "]");
		}
		return b;
	}

	/**
	 * 封包
	 *
	 * @return the byte[]
	 */
	protected abstract byte[] pack0();
	
	/**
	 * 填充数据
	 *
	 * @param src the src
	 * @param maxLen the max len
	 * @return the string
	 */
	protected String padStr(String src, int maxLen) {
		try {
			return padder.pad(src, maxLen);
		} catch (MessageException e) {
			// Padding failures become unchecked, so pack code need not declare MessageException.
			throw new RuntimeException("填充报文头字段错误!" + e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalraria.core.ext.header.Header#setLogger(org.apache.log4j.Logger)
	 */
	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * 转成日期
	 *
	 * @param str the str
	 * @return the date
	 */
	protected Date toDateTime(String str) {
		// A new SimpleDateFormat is made on every call, since one shared across threads can
		// corrupt results; input must be 14 digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			return sdf.parse(str);
		} catch (ParseException e) {
			throw new RuntimeException("格式化日期异常!" + str + "," + e.getMessage(),
					e);
		}
	}

	/**
	 * 转成字符串
	 *
	 * @param time the time
	 * @return the string
	 */
	protected String toString(Date time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(time);
	}

	/**
	 * 转成ASCII字符串，iso8859-1
	 *
	 * @param buf the buf
	 * @param offset the offset
	 * @param len the len
	 * @return the string by ascii
	 */
	protected String toStringByAscii(byte[] buf, int offset, int len) {
		try {
			// ISO8859-1 maps each byte to exactly one char, so the string length equals len.
			return new String(buf, offset, len, "ISO8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 转ASCII编码，iso8859-1
	 *
	 * @param str the str
	 * @return the byte[]
	 */
	protected byte[] toascii(String str) {
		try {
			return str.getBytes("iso8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalraria.core.ext.header.Header#unpack(byte[], int)
	 */
	@Override
	public int unpack(byte[] b, int offset) {
		// Returns -1 and leaves the fields unchanged when fewer than getLength() bytes remain
		// after offset; otherwise returns the bytes consumed, e.g. 5 for a TPDU.
		if (b.length < this.getLength() + offset) {
			return -1;
		} else {
			byte header[] = new byte[this.getLength()];
			System.arraycopy(b, offset, header, 0, this.getLength());
			logger.debug("报文头内容:[" + ISOUtils.Dump.getHexDump(header) + "]");
			// Subclasses receive a copy of exactly getLength() bytes, so header[0] is the first
			// header byte whatever the offset.
			this.unpack0(header);
			logger.debug("报文头解包:[" + this.toString() + "]");
			return this.getLength();
		}
	}

	/**
	 * 解包
	 *
	 * @param header the header
	 */
	protected abstract void unpack0(byte[] header);

	/**
	 * 解开前导空格
	 *
	 * @param src the src
	 * @return the string
	 * @throws MessageException the message exception
	 */
	protected String unpadStr(String src) throws MessageException {
		try {
			return padder.unpad(src);
		} catch (MessageException e) {
			throw new RuntimeException("解报文头字段错误!" + e.getMessage(), e);
		}
	}
}
