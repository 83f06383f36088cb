/*
 * Triple-DES in ECB mode with no padding, applied to raw bytes; the String variant returns the
 * ciphertext as uppercase hex.
 */
package com.zalraria.core.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加解密，ECB，不填充（数据长度须为8的倍数）；16字节密钥按K1K2K1使用
 */
public class DesUtils {

	public static byte[] encodeDESede(byte[] data, byte[] key) throws Exception {
		return doFinal(data, key, Cipher.ENCRYPT_MODE);
	}

	public static byte[] decodeDESede(byte[] data, byte[] key) throws Exception {
		return doFinal(data, key, Cipher.DECRYPT_MODE);
	}

	/**
	 * 加密
	 *
	 * @param data 明文，按字节使用
	 * @param key 密钥，按字节使用
	 * @return 密文的十六进制字符串
	 */
	public static String encodeDESede(String data, String key) throws Exception {
		// Both strings are turned to bytes with the platform default charset, so the result
		// depends on that setting.
		return ISOUtils.hexString(encodeDESede(data.getBytes(), key.getBytes()));
	}

	private static byte[] doFinal(byte[] data, byte[] key, int mode) throws Exception {
		// Key bytes repeat cyclically up to 24: a 16-byte K1K2 becomes K1K2K1, and an 8-byte key
		// gives K1K1K1, which is single DES in effect.
		byte[] k = new byte[24];
		for (int i = 0; i < k.length; i++) {
			k[i] = key[i % key.length];
		}
		// With NoPadding, data whose length is not a multiple of 8 makes doFinal throw.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k, "DESede"));
		return cipher.doFinal(data);
	}
}
