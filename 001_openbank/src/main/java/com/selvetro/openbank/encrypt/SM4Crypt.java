/*
 * Runs the AESCrypt code under the algorithm name SM4; the static block registers Bouncy Castle
 * when the class loads, so Cipher.getInstance can resolve SM4.
 */
package com.selvetro.openbank.encrypt;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4/ECB/PKCS5Padding加解密（Bouncy Castle），密钥为appSecret（Base64编码的16字节密钥），密文为Base64编码
 */
public class SM4Crypt extends AESCrypt {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public SM4Crypt(String appSecret) {
		super(appSecret, "SM4");
	}
}
