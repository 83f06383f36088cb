/*
 * Encrypts and decrypts byte arrays with triple DES (DESede) and PKCS5 padding, in CBC or ECB
 * mode. The four public wrappers each fix a mode and a direction, then hand off to doFinal.
 * doFinal turns the raw key bytes into a SecretKey through DESedeKeySpec and a SecretKeyFactory,
 * then runs a single Cipher pass over the whole input. No state is shared: each call builds its
 * own key and cipher.
 */
package com.zalraria.core.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ThreeDesUtils {
	
	/**
	 * 3des加密
	 */
	public static byte[] encodeCBC(byte[] crypt, byte[] key) throws Exception {
		// PKCS5 padding always adds 1 to 8 bytes, so the output is the input length rounded up to
		// the next multiple of 8. For example, 16 bytes in gives 24 bytes out.
		return doFinal(crypt, key, "CBC", "PKCS5Padding", Cipher.ENCRYPT_MODE);
	}
	public static byte[] encodeECB(byte[] crypt, byte[] key) throws Exception {
		// ECB encrypts each 8-byte block on its own with no IV, so equal plaintext blocks give
		// equal ciphertext blocks.
		return doFinal(crypt, key, "ECB", "PKCS5Padding", Cipher.ENCRYPT_MODE);
	}
	
	/**
	 * 3des解密
	 */
	public static byte[] decodeCBC(byte[] crypt, byte[] key) throws Exception {
		// The input must be a whole number of 8-byte blocks with valid padding under the same key,
		// or doFinal throws.
		return doFinal(crypt, key, "CBC", "PKCS5Padding", Cipher.DECRYPT_MODE);
	}
	public static byte[] decodeECB(byte[] crypt, byte[] key) throws Exception {
		return doFinal(crypt, key, "ECB", "PKCS5Padding", Cipher.DECRYPT_MODE);
	}
	
	/**
	 * 3des加解密
	 */
	public static byte[] doFinal(byte[] crypt, byte[] key, String mode,
			String padding, int direct) throws Exception {
		// 定义要生成的密钥对象
		SecretKey secretKey = null;
		// 定义要生成的密钥对象的原材料
		DESedeKeySpec keySpec = null;
		// 密钥工厂
		SecretKeyFactory keyFactory = null;
		// 密码器对象
		Cipher cipher = null;
		// 创建密钥原材料对象
		keySpec = new DESedeKeySpec(key);

		// 创建密钥工厂
		keyFactory = SecretKeyFactory.getInstance("desede");
		// 用密钥原材料对象创建密钥对象
		secretKey = keyFactory.generateSecret(keySpec);

		// 用转换名称实例化密码器对象，即是对Cipher类提供的加密、解密方法的具体实现算法
		cipher = Cipher.getInstance("desede/" + mode + "/" + padding);
		// 用密钥对象初始化密码器对象，其中Cipher.ENCRYPT_MODE表示加密模式。另一可用参数Cipher.DECRYPT_MODE表示解密模式
		// CBC takes a zero IV both ways, so what encodeCBC makes decodeCBC reads back.
		cipher.init(direct, secretKey, "CBC".equals(mode) ? new IvParameterSpec(new byte[8]) : null);
		// 执行加密或解密操作
		return cipher.doFinal(crypt);
	}
	
	public static void main(String[] args) throws Exception {
		
		// DESedeKeySpec needs at least 24 key bytes and uses only the first 24. getBytes uses the
		// platform default charset.
		byte[] key = "KEY_PLACEHOLDER_24BYTES!".getBytes();
		// Sixteen bytes are exactly two blocks, so padding adds a full third block and dest is 24
		// bytes.
		byte[] data = "1111111111111111".getBytes();
		
		// The timing covers key creation and cipher lookup as well as the encryption itself.
		long a = System.currentTimeMillis();
		byte[] dest = encodeCBC(data, key);
		long b = System.currentTimeMillis();
		
		System.out.println(ISOUtils.hexString(dest));
		
		System.out.println(b - a);
		
	}	
}
