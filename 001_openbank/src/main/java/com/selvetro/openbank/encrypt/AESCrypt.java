/*
 * Encrypts and decrypts text with a block cipher in ECB mode with PKCS5 padding. The key is the
 * Base64-decoded appSecret and the ciphertext is Base64. The key and the transformation are fixed
 * at construction, and each call builds a fresh Cipher through cipher(mode), so calls share no
 * cipher state. Any failure, including a key of a length the algorithm rejects, is rethrown as a
 * plain Exception whose message carries the cause's message.
 */
package com.selvetro.openbank.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES/ECB/PKCS5Padding加解密，密钥为appSecret（Base64编码的16字节密钥），密文为Base64编码
 */
public class AESCrypt implements Crypt {

	private SecretKeySpec key;

	private String transformation;

	public AESCrypt(String appSecret) {
		this(appSecret, "AES");
	}

	/**
	 * 同一模式和填充下换用其他分组算法，如SM4
	 */
	protected AESCrypt(String appSecret, String algorithm) {
		this.key = new SecretKeySpec(Base64.decodeBase64(appSecret), algorithm);
		// For "AES" this gives "AES/ECB/PKCS5Padding"; the subclass passes "SM4" and gets
		// "SM4/ECB/PKCS5Padding".
		this.transformation = algorithm + "/ECB/PKCS5Padding";
	}

	public String enCrypt(String plainText, String charset) throws Exception {
		try {
			return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(charset)));
		} catch (Exception e) {
			throw new Exception("加密异常,异常信息:" + e.getMessage());
		}
	}

	public String deCrypt(String encryptedData, String charset) throws Exception {
		try {
			// The charset must be the one used when encrypting, since the decrypted bytes are
			// turned back into text with it.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decodeBase64(encryptedData)), charset);
		} catch (Exception e) {
			throw new Exception("解密异常,异常信息:" + e.getMessage());
		}
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, key);
		return cipher;
	}
}
