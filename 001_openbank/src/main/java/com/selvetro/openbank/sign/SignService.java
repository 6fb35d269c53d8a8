package com.selvetro.openbank.sign;

/**
 * Request checks use the caller's own certificate; response checks use the bank's certificate.
 */
public interface SignService {
	/**
	 * 签名
	 */
	String signData(String plainText) throws Exception;
	/**
	 * 验签-请求报文
	 * @return true成功
	 */
	boolean verifyRequestData(String plainTxt, String signedTxt) throws Exception;

	/**
	 * 验签-响应报文
	 * @return true成功
	 */
	boolean verifyResponseData(String plainTxt, String signedTxt) throws Exception;
}
