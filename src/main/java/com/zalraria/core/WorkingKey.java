package com.zalraria.core;

/**
 * 工作密钥
 * 
 *
 */
public class WorkingKey {
	/**密码密钥*/
	ISOKey pin;
	/**报文验证密钥*/
	ISOKey mac;
	/**磁道加密密钥*/
	ISOKey track;
	/**主密钥*/
	ISOKey tmk;
	
	/**
	 * 构造器
	 *
	 * @param pinKey the pin key
	 * @param pinCheckValue the pin check value
	 * @param macKey the mac key
	 * @param macCheckValue the mac check value
	 * @param trackKey the track key
	 * @param trackCheckValue the track check value
	 */
	public WorkingKey(byte[] pinKey,byte[] pinCheckValue,
			byte[] macKey,byte[] macCheckValue,
			byte[] trackKey,byte[] trackCheckValue) {
		// This constructor leaves tmk null, so getTmk returns null for keys built this way.
		this.pin = new ISOKey(pinKey, pinCheckValue);
		this.mac = new ISOKey(macKey, macCheckValue);
		this.track = new ISOKey(trackKey, trackCheckValue);
	}
	
	/**
	 * 含有主密钥的构造器
	 *
	 * @param pinKey the pin key
	 * @param pinCheckValue the pin check value
	 * @param macKey the mac key
	 * @param macCheckValue the mac check value
	 * @param trackKey the track key
	 * @param trackCheckValue the track check value
	 * @param tmkKey the tmk key
	 * @param tmkCheckValue the tmk check value
	 */
	public WorkingKey(byte[] pinKey,byte[] pinCheckValue,
			byte[] macKey,byte[] macCheckValue,
			byte[] trackKey,byte[] trackCheckValue,
			byte[] tmkKey, byte[] tmkCheckValue) {
		this.pin = new ISOKey(pinKey, pinCheckValue);
		this.mac = new ISOKey(macKey, macCheckValue);
		this.track = new ISOKey(trackKey, trackCheckValue);
		// Each of the four keys gets its own ISOKey over the arrays as given, without copying.
		this.tmk = new ISOKey(tmkKey, tmkCheckValue);
	}

	/**
	 * MAC密钥
	 *
	 * @return the mac key
	 */
	public ISOKey getMacKey() {
		return mac;
	}

	/**
	 * PIN密钥
	 *
	 * @return the pin key
	 */
	public ISOKey getPinKey() {
		return pin;
	}

	/**
	 * TMK
	 *
	 * @return the tmk
	 */
	public ISOKey getTmk() {
		// Null unless the eight-argument constructor was used.
		return tmk;
	}

	/**
	 * TRACK密钥
	 *
	 * @return the track key
	 */
	public ISOKey getTrackKey() {
		return track;
	}
}
