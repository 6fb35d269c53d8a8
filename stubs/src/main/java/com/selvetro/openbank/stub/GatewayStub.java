// 替身（stand-in）：银行开放网关在此无法访问，这是它的一个小型可用替身，只供测试和示例使用。
package com.selvetro.openbank.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 在 127.0.0.1 的 /gateway 上接收 POST：用客户端证书验签请求，按 encrypt_type 解密业务数据，
 * 把收到的业务数据照原样加密（或明文）返回，并用银行私钥对响应签名。
 * 证书目录里需有 client-rsa.cer、client-sm2.cer、bank-rsa.p12、bank-sm2.p12。
 */
public class GatewayStub {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private final HttpServer server;
	private final String appSecret;
	private final Keys rsa;
	private final Keys sm2;

	/**
	 * 参数：端口 证书目录 银行私钥密码 appSecret
	 */
	public static void main(String[] args) throws Exception {
		GatewayStub stub = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("网关替身已启动: " + stub.getUrl());
	}

	/**
	 * 在 127.0.0.1 上启动；port 为 0 时取一个空闲端口
	 */
	public static GatewayStub start(int port, String certDir, String password, String appSecret) throws Exception {
		return new GatewayStub(port, certDir, password, appSecret);
	}

	private GatewayStub(int port, String certDir, String password, String appSecret) throws Exception {
		this.appSecret = appSecret;
		this.rsa = new Keys("SHA256withRSA", new File(certDir, "client-rsa.cer"), new File(certDir, "bank-rsa.p12"), password);
		this.sm2 = new Keys("SM3withSM2", new File(certDir, "client-sm2.cer"), new File(certDir, "bank-sm2.p12"), password);
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/gateway", this::handle);
		this.server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> answer;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> request = MAPPER.readValue(exchange.getRequestBody(), Map.class);
			answer = answer(request);
		} catch (Exception e) {
			answer = refusal("网关处理异常,异常信息:" + e.getMessage());
		}
		byte[] body = MAPPER.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Map<String, Object> answer(Map<String, Object> request) throws Exception {
		String signType = text(request.get("sign_type"));
		String encryptType = text(request.get("encrypt_type"));
		Keys keys = "SHA256".equals(signType) || "HASHANDSHA256".equals(signType) ? rsa
				: "SM3".equals(signType) || "HASHANDSM3".equals(signType) ? sm2 : null;
		if (keys == null) {
			return refusal("不支持的签名方式:" + signType);
		}
		Map<String, Object> signed = new HashMap<String, Object>(request);
		signed.remove("sign");
		if (!keys.verify(plainText(signType, signed), text(request.get("sign")))) {
			return refusal("请求报文验签失败");
		}
		String data = encryptType.isEmpty() ? text(request.get("biz_data"))
				: new String(cipher(Cipher.DECRYPT_MODE, encryptType, Base64.decodeBase64(text(request.get("encrypt_data")))),
						StandardCharsets.UTF_8);

		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("code", "0000");
		answer.put("msg", "成功");
		answer.put("responseid", UUID.randomUUID().toString().replace("-", ""));
		answer.put("sign_type", signType);
		answer.put("encrypt_type", encryptType);
		if (encryptType.isEmpty()) {
			answer.put("biz_content", data);
		} else {
			answer.put("biz_encrypt", Base64.encodeBase64String(
					cipher(Cipher.ENCRYPT_MODE, encryptType, data.getBytes(StandardCharsets.UTF_8))));
		}
		answer.put("sign", keys.sign(plainText(signType, answer)));
		return answer;
	}

	private static Map<String, Object> refusal(String msg) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("code", "9999");
		answer.put("msg", msg);
		return answer;
	}

	/**
	 * 按key升序、去掉空值、key=value用&连接；HASH开头的签名方式再取其SHA256十六进制
	 */
	private static String plainText(String signType, Map<String, Object> fields) {
		String text = new TreeMap<String, Object>(fields).entrySet().stream()
				.filter(entry -> !text(entry.getValue()).isEmpty())
				.map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
		return signType.startsWith("HASH") ? DigestUtils.sha256Hex(text.getBytes(StandardCharsets.UTF_8)) : text;
	}

	private byte[] cipher(int mode, String encryptType, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance(encryptType + "/ECB/PKCS5Padding", "BC");
		cipher.init(mode, new SecretKeySpec(Base64.decodeBase64(appSecret), encryptType));
		return cipher.doFinal(input);
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * 一种签名算法下的客户端公钥（验请求）和银行私钥（签响应）
	 */
	private static class Keys {
		private final String algorithm;
		private final PublicKey clientKey;
		private final PrivateKey bankKey;

		Keys(String algorithm, File clientCert, File bankPfx, String password) throws Exception {
			this.algorithm = algorithm;
			try (InputStream in = new FileInputStream(clientCert)) {
				this.clientKey = CertificateFactory.getInstance("X.509", "BC").generateCertificate(in).getPublicKey();
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			try (InputStream in = new FileInputStream(bankPfx)) {
				keyStore.load(in, password.toCharArray());
			}
			this.bankKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), password.toCharArray());
		}

		boolean verify(String plainText, String sign) throws Exception {
			Signature signature = Signature.getInstance(algorithm, "BC");
			signature.initVerify(clientKey);
			signature.update(plainText.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.decodeBase64(sign));
		}

		String sign(String plainText) throws Exception {
			Signature signature = Signature.getInstance(algorithm, "BC");
			signature.initSign(bankKey);
			signature.update(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeBase64String(signature.sign());
		}
	}
}
