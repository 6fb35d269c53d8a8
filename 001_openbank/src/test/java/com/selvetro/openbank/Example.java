/*
 * Configures the client for RSA signing with AES or, when the first argument is "1", SM2 with SM4,
 * then sends one business payload and prints the request, the H5 address and the reply.
 */
package com.selvetro.openbank;

/**
 * 示例：按算法标志（0-RSA验签和AES加密，1-国密SM2验签和SM4加密）配置客户端，向网关发送一笔业务数据，
 * 打印请求报文、H5地址和解密后的应答。
 * 参数：算法标志 网关地址 证书目录 pfx密码 appSecret
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String flag = args[0];
		// With args[2] "certs" and flag "1" this yields "certs/%s-sm2", so the client keystore is
		// certs/client-sm2.p12 and the bank certificate is certs/bank-sm2.cer; any other flag
		// picks the -rsa files but is still passed on to the client.
		String keys = args[2] + ("1".equals(flag) ? "/%s-sm2" : "/%s-rsa");
		OpenBankHttpClient.initOpenBankHttpClient("example-app", String.format(keys, "client") + ".p12", args[3],
				String.format(keys, "bank") + ".cer", args[4], flag);

		OpenBankHttpRequest request = new OpenBankHttpRequest();
		request.setSignType("1".equals(flag) ? "HASHANDSM3" : "HASHANDSHA256");
		request.setEncryptType("1".equals(flag) ? "SM4" : "AES");
		request.setBizData("{\"交易\":\"余额查询\",\"账号\":\"6228480000000000000\"}");
		request.setRequestUrl(args[1]);
		request.generateRequestString();

		System.out.println("请求报文: " + request.getRequestString());
		System.out.println("H5地址: " + request.getReturnRequestStringH5());
		System.out.println("应答: " + request.sendAndRecv());
	}
}
