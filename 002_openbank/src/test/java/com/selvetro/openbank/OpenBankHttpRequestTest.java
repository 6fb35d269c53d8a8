package com.selvetro.openbank;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selvetro.openbank.stub.GatewayStub;

public class OpenBankHttpRequestTest {

	private static final String CERTS = "../stubs/certs/";
	private static final String APP_SECRET = "MDEyMzQ1Njc4OWFiY2RlZg==";

	@Test
	public void sendsAesRequestAndDecryptsAnswer() throws Exception {
		GatewayStub gateway = GatewayStub.start(0, CERTS, "123456", APP_SECRET);
		try {
			OpenBankHttpClient.initOpenBankHttpClient("app-002", CERTS + "client-rsa.p12", "123456", CERTS + "bank-rsa.cer", APP_SECRET);
			OpenBankHttpRequest request = new OpenBankHttpRequest();
			request.setSignType("HASHANDSHA256");
			request.setBizData("{\"交易\":\"余额查询\"}");
			request.setRequestUrl(gateway.getUrl());
			request.generateRequestString();
			assertEquals("{\"交易\":\"余额查询\"}", request.sendAndRecv());
		} finally {
			gateway.stop();
		}
	}
}
