/*
 * Exercises the client end to end against one gateway started for the whole class on a free port.
 * Business data must come back unchanged for RSA with AES, SM2 with SM4 and unencrypted requests,
 * and the H5 address must carry every sent field. A bad flag, wrong keys, an unknown path, a
 * missing URL or a non-200 answer must each fail with the expected message text.
 * initOpenBankHttpClient holds the configuration that later requests use, so each test calls it
 * before building requests instead of relying on test order.
 */
package com.selvetro.openbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvetro.openbank.stub.GatewayStub;

public class OpenBankHttpRequestTest {

	private static final String CERTS = "../stubs/certs/";
	private static final String PASSWORD = "123456";
	/**
	 * The gateway is started with the same appSecret, so both sides share the symmetric key.
	 */
	private static final String APP_SECRET = "MDLvPcS7Lhv6ZTFgE7GzHw==";
	private static final String BIZ_DATA = "{\"交易\":\"余额查询\",\"账号\":\"6228480000000000000\"}";

	private static GatewayStub gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the server pick a free port; getUrl reports the real one.
		gateway = GatewayStub.start(0, CERTS, PASSWORD, APP_SECRET);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/**
	 * A null encryptType skips the setter, leaving the request without an explicit encryption
	 * type.
	 */
	private static OpenBankHttpRequest request(String signType, String encryptType, String url) throws Exception {
		OpenBankHttpRequest request = new OpenBankHttpRequest();
		request.setSignType(signType);
		if (encryptType != null) {
			request.setEncryptType(encryptType);
		}
		request.setBizData(BIZ_DATA);
		request.setRequestUrl(url);
		request.generateRequestString();
		return request;
	}

	private static void assertRoundTrip(String signType, String encryptType) throws Exception {
		OpenBankHttpRequest request = request(signType, encryptType, gateway.getUrl());
		// The gateway echoes the business data it received, so equality shows that signing,
		// encryption, verification and decryption worked on both legs.
		assertEquals(BIZ_DATA, request.sendAndRecv());
		@SuppressWarnings("unchecked")
		Map<String, Object> sent = new ObjectMapper().readValue(request.getRequestString(), Map.class);
		assertTrue(request.getReturnRequestStringH5().startsWith(gateway.getUrl() + "?"));
		// Each JSON field must appear as key=value with the value form-encoded as URLEncoder does
		// it, for example a space as "+".
		for (Map.Entry<String, Object> field : sent.entrySet()) {
			assertTrue(field.getKey(), request.getReturnRequestStringH5()
					.contains(field.getKey() + "=" + URLEncoder.encode(field.getValue().toString(), "UTF-8")));
		}
	}

	@Test
	public void rsaWithAesByDefault() throws Exception {
		// The five-argument init takes no flag, and this test expects it to behave as RSA with
		// AES.
		OpenBankHttpClient.initOpenBankHttpClient("app-001", CERTS + "client-rsa.p12", PASSWORD, CERTS + "bank-rsa.cer", APP_SECRET);
		assertRoundTrip("HASHANDSHA256", "AES");
	}

	@Test
	public void sm2WithSm4WhenFlagIsOne() throws Exception {
		OpenBankHttpClient.initOpenBankHttpClient("app-001", CERTS + "client-sm2.p12", PASSWORD, CERTS + "bank-sm2.cer", APP_SECRET, "1");
		assertRoundTrip("HASHANDSM3", "SM4");
	}

	@Test
	public void plainRequestWithoutEncryptType() throws Exception {
		OpenBankHttpClient.initOpenBankHttpClient("app-001", CERTS + "client-rsa.p12", PASSWORD, CERTS + "bank-rsa.cer", APP_SECRET, "0");
		// "SHA256" has no HASH prefix, so the gateway signs and verifies the joined text itself
		// rather than its digest.
		assertEquals(BIZ_DATA, request("SHA256", null, gateway.getUrl()).sendAndRecv());
	}

	@Test
	public void errorPaths() throws Exception {
		// A flag of "2" must be rejected by init itself, before any request is built.
		assertMessage("签名算法参数错误", () -> OpenBankHttpClient.initOpenBankHttpClient("app-001",
				CERTS + "client-rsa.p12", PASSWORD, CERTS + "bank-rsa.cer", APP_SECRET, "2"));

		// Trusting the client's own certificate instead of the bank's makes the bank-signed
		// response fail verification.
		OpenBankHttpClient.initOpenBankHttpClient("app-001", CERTS + "client-rsa.p12", PASSWORD, CERTS + "client-rsa.cer", APP_SECRET);
		assertMessage("响应报文验签失败", () -> request("HASHANDSHA256", "AES", gateway.getUrl()).sendAndRecv());

		// Signing with the bank's key makes the gateway refuse the request signature, which the
		// client must report as a failed gateway call.
		OpenBankHttpClient.initOpenBankHttpClient("app-001", CERTS + "bank-rsa.p12", PASSWORD, CERTS + "bank-rsa.cer", APP_SECRET);
		assertMessage("调用网关失败", () -> request("HASHANDSHA256", "AES", gateway.getUrl()).sendAndRecv());
		// The server has no /other context and answers 404 there, which must surface as 没有响应.
		assertMessage("没有响应", () -> request("HASHANDSHA256", "AES", gateway.getUrl().replace("/gateway", "/other")).sendAndRecv());
		// The expected message has the same "name不能为空" form that Utilities.isNotNull produces.
		assertMessage("RequestUrl不能为空", () -> request("HASHANDSHA256", "AES", null).sendAndRecv());
	}

	@Test
	public void closesConnectionWhenAnswerIsNot200() throws Exception {
		OpenBankHttpClient.initOpenBankHttpClient("app-001", CERTS + "client-rsa.p12", PASSWORD, CERTS + "bank-rsa.cer", APP_SECRET);
		// A backlog of 1 on loopback is enough for the single connection this raw server accepts.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
				try (Socket socket = server.accept()) {
					// The 404 is written without reading the request first; Content-Length 0 tells
					// the client the body is empty.
					socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
					socket.setSoTimeout(5000);// 连接未被客户端关闭时读超时，get()抛出异常
					while (socket.getInputStream().read() != -1) {
					}
					return true;
				}
			});
			new Thread(closed).start();
			assertMessage("没有响应", () -> request("HASHANDSHA256", "AES", "http://127.0.0.1:" + server.getLocalPort() + "/gateway").sendAndRecv());
			// This is true only if the read loop saw end of stream, meaning the client closed its
			// side after the 404.
			assertTrue(closed.get());
		}
	}

	private static void assertMessage(String expected, ThrowingRunnable call) {
		String message = assertThrows(Exception.class, call).getMessage();
		// Checking with contains lets callers add prefixes to the message, and the actual message
		// is shown if the check fails.
		assertTrue(message, message.contains(expected));
	}
}
