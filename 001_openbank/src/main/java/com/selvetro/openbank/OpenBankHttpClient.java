/*
 * Keeps one process-wide configuration in static fields: the app id, a signing service and a
 * crypto service. initOpenBankHttpClient sets these fields. A lazily created singleton hands them
 * out, and its getters only read the statics. Because of this, initialization must run before the
 * request code asks for any service.
 */
package com.selvetro.openbank;

import com.selvetro.openbank.encrypt.AESCrypt;
import com.selvetro.openbank.encrypt.Crypt;
import com.selvetro.openbank.encrypt.SM4Crypt;
import com.selvetro.openbank.sign.RawSignService;
import com.selvetro.openbank.sign.SM2SignService;
import com.selvetro.openbank.sign.SignService;

/**
 * 单例客户端，appid、签名服务和加密服务为静态配置，重新初始化会覆盖之前的配置。
 */
public class OpenBankHttpClient {

	private static OpenBankHttpClient client = null;

	private static String appId;

	private static SignService signService;

	private static Crypt crypt;

	private OpenBankHttpClient() {
	}

	/**
	 * 初始化配置：appid、pfx文件、pfx密码、证书文件、appSecret，可选第六个参数为算法标志
	 */
	public static void initOpenBankHttpClient(String... args) throws Exception {
		// Fewer than five arguments fail when indexing. Only exactly six arguments reads the flag,
		// so with a seventh argument even a "1" flag takes the default RSA+AES path.
		int n = args.length;
		String appId = args[0];
		String pfxFile = args[1];
		String pfxPwd = args[2];
		String certFile = args[3];
		String appSecret = args[4];

		// 第六个参数指定算法，参数非法时抛出异常，缺省时走默认
		if (n == 6) {
			String isSM4withSM2 = args[5];
			if ("1".equals(isSM4withSM2)) {// 0-RSA验签和AES加密，1-国密SM2验签和SM4加密
				OpenBankHttpClient.signService = new SM2SignService(pfxFile, pfxPwd, certFile);
				OpenBankHttpClient.crypt = new SM4Crypt(appSecret);
			} else if ("0".equals(isSM4withSM2)) {
				OpenBankHttpClient.signService = new RawSignService(pfxFile, pfxPwd, certFile);
				OpenBankHttpClient.crypt = new AESCrypt(appSecret);
			} else {
				throw new Exception("initOpenBankHttpClient 签名算法参数错误");
			}
		} else {
			// 默认走RSA+AES
			OpenBankHttpClient.signService = new RawSignService(pfxFile, pfxPwd, certFile);
			OpenBankHttpClient.crypt = new AESCrypt(appSecret);
		}
		// This is set after both services are built, so an invalid flag leaves the earlier appId
		// in place.
		OpenBankHttpClient.appId = appId;
	}

	public static OpenBankHttpClient getInstance() {
		// The instance has no state of its own, so its getters return null until initialization
		// has run.
		if (client == null) {
			synchronized (OpenBankHttpClient.class) {
				if (client == null) {
					client = new OpenBankHttpClient();
				}
			}
		}
		return client;
	}

	public String getAppId() {
		return appId;
	}

	public SignService getSignService() {
		return signService;
	}

	public Crypt getCrypt() {
		return crypt;
	}

	public String getVersion() {
		return "V1.0";
	}

}
