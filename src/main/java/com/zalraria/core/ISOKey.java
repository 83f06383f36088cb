/*
 * Holds one key as two byte arrays, its key bytes and its check value; the constructor and setters
 * store the caller's arrays by reference.
 */
package com.zalraria.core;

/**
 * ISO密钥类,包括密文和校验值
 * 
 *
 */
public class ISOKey {
	/**密文*/
	private byte [] key;
	/**校验值*/
	private byte[] checkValue;
	
	public ISOKey(byte[] key,byte[] checkValue) {
		this.key = key;
		this.checkValue = checkValue;
	}

	public byte[] getCheckValue() {
		return checkValue;
	}

	public byte[] getKey() {
		return key;
	}

	public void setCheckValue(byte[] checkValue) {
		this.checkValue = checkValue;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
}
