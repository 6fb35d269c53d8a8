/*
 * Loads our own PKCS12 keystore and the other side's X.509 certificate once in the constructor and
 * keeps three keys. signData signs UTF-8 text with SHA256withRsa using our private key and returns
 * Base64. verifyRequestData checks a signature against our own public key, and verifyResponseData
 * checks one against the other side's key. Any load, sign or verify failure is printed and
 * rethrown as a plain Exception that carries only the original message.
 */
package com.selvetro.openbank.sign;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;

/**
 * 模块名称：非对称签名 功能描述：处理签名验签操作
 */

public class RawSignService {

	/**
	 * 字符编码
	 */
	private static String CHARSET_ENCODING = "UTF-8";
	/**
	 * 签名方式： SHA256withRsa
	 */
	private static String ALGORITHM = "SHA256withRsa";

	/**
	 * 私钥证书
	 */
	private PrivateKey privateKey;

	/**
	 * 公钥证书
	 */
	private PublicKey publicKey;
	/**
	 * 农行公钥证书
	 */
	private PublicKey abcPublicKey;
	/**
	 * 读取我方pfx证书及农行公钥证书
	 * 
	 * @param myPFXPath
	 *            我方证书路径 pfx证书
	 * @param myPFXPwd
	 *            我方证书路径密码
	 * @param abcPubCertPath
	 *            农行公钥证书
	 * @throws Exception
	 */
	public RawSignService(String myPFXPath, String myPFXPwd,
			String abcPubCertPath) throws Exception {
		try {
			// The private key comes from the first alias, while the certificate below comes from
			// the last key entry; with a single entry they are the same one.
			String privateKeyAlias = "";
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream fis1 = new FileInputStream(myPFXPath);
			// A null or empty password becomes null and is used both to open the store and to read
			// the key.
			char[] password = null;
			if (myPFXPwd != null && !myPFXPwd.isEmpty()) {
				password = myPFXPwd.toCharArray();
			}
			keyStore.load(fis1, password);
			fis1.close();
			Enumeration<String> enu1 = keyStore.aliases();
			if (enu1.hasMoreElements()) {
				privateKeyAlias = enu1.nextElement();
			}
			// 私钥
			privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, password);

			// 公钥
			X509Certificate myCertificate = null;
			Enumeration<String> enum_ = null;
			String al = "";
			enum_ = keyStore.aliases();
			// 取最后一个私钥条目的证书
			while (enum_.hasMoreElements()) {
				al = enum_.nextElement();
				if (keyStore.isKeyEntry(al)) {
					myCertificate = (X509Certificate) keyStore.getCertificate(al);
				}
			}
			// With no key entry, myCertificate stays null and this throws. The catch then reports
			// it as a certificate read failure.
			publicKey = myCertificate.getPublicKey(); // 获得公钥
			// 农行公有证书
			CertificateFactory f = CertificateFactory.getInstance("X.509");
			// The file must hold one certificate that CertificateFactory can parse; only its
			// public key is kept.
			FileInputStream in = new FileInputStream(
					abcPubCertPath);
			X509Certificate certificate = (X509Certificate) f
					.generateCertificate(in);
			in.close();
			abcPublicKey = certificate.getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
			// The cause's type and stack are dropped from the thrown exception, so the printed
			// trace is the only record of them.
			throw new Exception("证书读取异常,异常信息:" + e.getMessage());
		}
	}

	/**
	 * 签名
	 * 
	 * @param plainTxt 明文
	 * @return Base64编码的签名
	 * @throws Exception
	 */
	public String signData(String plainTxt) throws Exception {
		// Empty text is rejected before the key check, so it reports this message even when no key
		// was loaded.
		if (plainTxt == null || plainTxt.isEmpty()) {
			throw new Exception("签名明文不能为空.");
		}
		if (privateKey == null) {
			throw new Exception("密钥证书读取失败.");
		}
		try {
			// The verifier must encode the same text as UTF-8 too, or the signature will not
			// match. Example: with a 2048-bit key the signature is 256 bytes, which becomes 344
			// Base64 characters.
			byte[] plainTxtBytes = plainTxt.getBytes(CHARSET_ENCODING);
			// A new Signature is created on each call, so calls never share update state, and only
			// the key fields are reused.
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(privateKey);
			signature.update(plainTxtBytes);
			byte[] result = signature.sign();
			return Base64.encodeBase64String(result);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("签名异常,异常信息:" + e.getMessage());
		}
	}

	/**
	 * 验签请求报文
	 * 
	 * @param plainTxt 明文
	 * @param signedTxt Base64编码的签名
	 * @return 验签是否通过
	 * @throws Exception
	 */
	public boolean verifyRequestData(String plainTxt, String signedTxt)
			throws Exception {
		if (plainTxt == null || plainTxt.isEmpty()) {
			throw new Exception("签名明文不能为空.");
		}
		if (signedTxt == null || signedTxt.isEmpty()) {
			throw new Exception("签名不能为空.");
		}
		if (publicKey == null) {
			throw new Exception("公钥证书读取失败.");
		}
		try {
			Signature sign = Signature.getInstance(ALGORITHM);
			sign.initVerify(publicKey);
			sign.update(plainTxt.getBytes(CHARSET_ENCODING));
			// Returns false on a plain mismatch; a signature the verifier cannot parse throws
			// instead and is wrapped below.
			return sign.verify(Base64.decodeBase64(signedTxt));
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("请求报文验签异常,异常信息:" + e.getMessage());
		}
	}

	/**
	 * 验签响应报文
	 * 
	 * @param plainTxt 明文
	 * @param signedTxt Base64编码的签名
	 * @return 验签是否通过
	 * @throws Exception
	 */
	public boolean verifyResponseData(String plainTxt, String signedTxt)
			throws Exception {
		if (plainTxt == null || plainTxt.isEmpty()) {
			throw new Exception("签名明文不能为空.");
		}
		if (signedTxt == null || signedTxt.isEmpty()) {
			throw new Exception("签名不能为空.");
		}
		if (abcPublicKey == null) {
			throw new Exception("农行公钥证书读取失败.");
		}
		try {
			Signature sign = Signature.getInstance(ALGORITHM);
			// Responses are checked with the other side's certificate key, not our own public key
			// as for requests.
			sign.initVerify(abcPublicKey);
			sign.update(plainTxt.getBytes(CHARSET_ENCODING));
			return sign.verify(Base64.decodeBase64(signedTxt));
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("响应报文验签异常,异常信息:" + e.getMessage());
		}
	}
}
