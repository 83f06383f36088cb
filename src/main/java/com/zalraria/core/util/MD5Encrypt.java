/*
 * One shared instance hashes a string's UTF-8 bytes with MD5 into a 32-character lowercase hex
 * string.
 */
package com.zalraria.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为小写十六进制字符串（UTF-8编码）
 */
public class MD5Encrypt {
	private static final MD5Encrypt instance = new MD5Encrypt();

	public static MD5Encrypt getInstance() {
		return instance;
	}

	public String encrypt(String src) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
			return ISOUtils.hexString(d).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			// The checked lookup failure is rethrown unchecked, so callers of encrypt need not
			// catch it.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
