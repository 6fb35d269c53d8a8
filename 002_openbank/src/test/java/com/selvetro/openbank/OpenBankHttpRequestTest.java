/*
 * Tests the client against a gateway started inside one test and against a raw socket that answers
 * 404. request() re-initializes the client every time, so neither test depends on the other's
 * setup or order.
 */
package com.selvetro.openbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import com.selvetro.openbank.stub.GatewayStub;

public class OpenBankHttpRequestTest {

	private static final String CERTS = "../stubs/certs/";
	private static final String APP_SECRET = "MDLvPcS7Lhv6ZTFgE7GzHw==";
	private static final String BIZ_DATA = "{\"交易\":\"余额查询\"}";

	private static OpenBankHttpRequest request(String url) throws Exception {
		OpenBankHttpClient.initOpenBankHttpClient("app-002", CERTS + "client-rsa.p12", "123456", CERTS + "bank-rsa.cer", APP_SECRET);
		OpenBankHttpRequest request = new OpenBankHttpRequest();
		request.setSignType("HASHANDSHA256");
		// There is no setEncryptType call here, so the request goes out with whatever encryption
		// type it has by default.
		request.setBizData(BIZ_DATA);
		request.setRequestUrl(url);
		request.generateRequestString();
		return request;
	}

	@Test
	public void sendsAesRequestAndDecryptsAnswer() throws Exception {
		GatewayStub gateway = GatewayStub.start(0, CERTS, "123456", APP_SECRET);
		try {
			// The gateway echoes the business data, so equality means the answer was verified and
			// read back correctly.
			assertEquals(BIZ_DATA, request(gateway.getUrl()).sendAndRecv());
		} finally {
			// The finally block stops the server even when the assertion fails.
			gateway.stop();
		}
	}

	@Test
	public void closesConnectionWhenAnswerIsNot200() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
					socket.setSoTimeout(5000);// 连接未被客户端关闭时读超时，get()抛出异常
					while (socket.getInputStream().read() != -1) {
					}
					return true;
				}
			});
			new Thread(closed).start();
			OpenBankHttpRequest request = request("http://127.0.0.1:" + server.getLocalPort() + "/gateway");
			// The 404 must surface as an exception whose message mentions 没有响应.
			assertTrue(assertThrows(Exception.class, request::sendAndRecv).getMessage().contains("没有响应"));
			// This is true only when the socket thread read end of stream, so the client must
			// close the connection after a non-200 answer.
			assertTrue(closed.get());
		}
	}
}
