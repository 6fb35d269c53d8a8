/*
 * Holds process-wide gateway settings in static fields. initOpenBankHttpClient stores the
 * application id and builds the signing service and the AES component. getInstance hands out a
 * lazily created singleton whose getters read those statics, so initOpenBankHttpClient must run
 * before any getter is used, or the getters return null.
 */
package com.selvetro.openbank;

import com.selvetro.openbank.encrypt.AESCrypt;
import com.selvetro.openbank.sign.RawSignService;

/**
* 
* 网关客户端，保存应用id、签名服务和AES加解密组件
*
*/
public class OpenBankHttpClient {

	private static OpenBankHttpClient client = null;
	private static String appId;
	private static RawSignService signService;
	private static AESCrypt aesCrypt;
	
	private OpenBankHttpClient() {

	}
	/**
	 *  通道初始化接口
	 * @param appId	   应用id
	 * @param pfxPath	pfx证书路径
	 * @param pwd		pfx证书密码
	 * @param cerPath	验证返回信息证书路径
	 * @param AESKey	AESKey
	 * @throws Exception
	 */
	public static void initOpenBankHttpClient(String appId,String pfxPath,String pwd,String cerPath,String AESKey) throws Exception
	{
		OpenBankHttpClient.appId = appId;
		signService = new RawSignService(pfxPath, pwd, cerPath);
		aesCrypt = new AESCrypt(AESKey);
	}
	
	/**
	 * The instance has no state of its own, so every caller sees whatever the most recent
	 * initOpenBankHttpClient call stored.
	 */
	public static OpenBankHttpClient getInstance() {
		if (client == null) {
			synchronized(OpenBankHttpClient.class) {			
				if (client == null)
					client = new OpenBankHttpClient();
			}
		}		
		return client;		
	}

	public String getAppId() {
		return appId;
	}
	
	public RawSignService getSignService()
	{
		return signService;
	}
	
	public AESCrypt getAesCrypt()
	{
		return aesCrypt;
	}
	public String getVersion() {
		return "V1.0";
	}
}
