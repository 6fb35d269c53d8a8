/*
 * Builds a signed and optionally encrypted JSON request for the gateway, posts it, then checks and
 * unpacks the reply. A caller sets the URL, sign type, optional encrypt type, headers and biz
 * data, then calls generateRequestString and then sendAndRecv. generateRequestString fills appId,
 * encrypted data, timestamp, nonce and sign, and produces both the JSON body and an H5 URL that
 * carries the same fields as query parameters. Keys and algorithms come from the static
 * configuration in OpenBankHttpClient, which must already be initialized.
 */
package com.selvetro.openbank;

import com.selvetro.openbank.dto.OpenBankHttpResponse;
import com.selvetro.openbank.util.Utilities;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenBankHttpRequest {

	private static Logger logger = LoggerFactory.getLogger(OpenBankHttpRequest.class);
	private String appId;
	private String bizData;
	private String signType;
	private String sign;
	/**
	 * A null or empty value sends biz data in clear. Any other value turns on encryption with the
	 * configured crypt, and the value itself is only copied into the signed fields.
	 */
	private String encryptType = "";
	private String encryptData;
	private String timestamp;
	private String nonce;
	private String requestUrl;
	private Map<String, Object> header = new HashMap<>();

	private String requestString;

	/**
	 * Zero or a negative value selects the 60000 ms default in sendAndRecv.
	 */
	private int timeout = 0;

	public String getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	public String getReturnRequestStringH5() {
		return returnRequestStringH5;
	}

	public void setReturnRequestStringH5(String returnRequestStringH5) {
		this.returnRequestStringH5 = returnRequestStringH5;
	}

	private String returnRequestStringH5;

	public void setBizData(String data) {
		// A String is stored as is. Sent through the Object overload, Jackson would write it as a
		// quoted JSON string, so abc would become "abc".
		this.bizData = data == null ? "" : data;
	}

	public void setBizData(Object data) throws Exception {
		if (data == null) {
			this.bizData = "";
		} else {
			ObjectMapper mapper = new ObjectMapper();
			this.bizData = mapper.writeValueAsString(data);
		}
	}

	public void generateRequestStringH5() {
		// Only meaningful after generateRequestString has filled sign, nonce and timestamp, which
		// is why that method calls this one last. Each value is encoded with the platform default
		// charset.
		StringBuilder temp = new StringBuilder("?encrypt_type=" + URLEncoder.encode(encryptType));
		temp.append("&appid=" + URLEncoder.encode(appId));
		temp.append("&sign=" + URLEncoder.encode(sign));
		temp.append("&encrypt_data=" + URLEncoder.encode(encryptData));
		temp.append("&biz_data=" + URLEncoder.encode(bizData));
		temp.append("&sign_type=" + URLEncoder.encode(signType));
		temp.append("&nonce=" + URLEncoder.encode(nonce));
		temp.append("&timestamp=" + URLEncoder.encode(timestamp));
		this.returnRequestStringH5 = this.requestUrl + temp.toString();
	}

	public void generateRequestString() throws Exception {
		// Read again on every call, so a later re-initialization of the client is picked up.
		this.appId = OpenBankHttpClient.getInstance().getAppId();
		if (this.encryptType != null && !this.encryptType.isEmpty()) {
			this.encryptData = OpenBankHttpClient.getInstance().getCrypt().enCrypt(bizData, "utf-8");
			// Cleared before dataBind, so the signed text and the body carry only the ciphertext.
			this.bizData = "";// 加密后，明文biz_data清空
		} else {
			this.encryptData = "";
		}

		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Local time in the JVM default time zone, to the second.
		this.timestamp = format.format(date);

		// 32 hex characters from a random UUID, with the hyphens removed.
		this.nonce = UUID.randomUUID().toString().replace("-", "");

		// dataBind validates appId and signType. It has to run before getPlainText, which calls
		// equals on signType.
		Map<String, Object> map = this.dataBind();

		String plainTxt = this.getPlainText(map);

		logger.info("签名明文:" + plainTxt);

		this.sign = OpenBankHttpClient.getInstance().getSignService().signData(plainTxt);

		OpenBankHttpClient.getInstance().getSignService().verifyRequestData(plainTxt, sign);

		// Added only after signing, so the signature never covers itself.
		map.put("sign", this.sign);

		logger.info("签名结果:" + this.sign);

		ObjectMapper mapper = new ObjectMapper();
		// The body is the same HashMap, so key order in the JSON is not fixed.
		this.requestString = mapper.writeValueAsString(map);

		logger.info("请求报文:" + this.requestString);

		this.generateRequestStringH5();
	}

	public String sendAndRecv() throws Exception {
		String rtnString = "";
		String responseTxt = "";

		// Both must be set, so generateRequestString has to run before this method.
		Utilities.isNotNull(this.requestUrl, "RequestUrl");
		Utilities.isNotNull(this.requestString, "requestString");

		// For example, a timeout of 0 gives 60000 ms, which is applied to the pool wait, the
		// connect and the socket read alike.
		int timeOut = this.timeout > 0 ? this.timeout : 60000;

		RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeOut)
				.setConnectTimeout(timeOut).setSocketTimeout(timeOut).build();

		// A new client is built for each call and closed in the finally block, so no connection is
		// reused between calls.
		CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();

		HttpPost httpPost = new HttpPost(this.requestUrl);

		if(header!=null&&header.size()>0){
			Iterator<Map.Entry<String, Object>> headerIterator=header.entrySet().iterator();
			while(headerIterator.hasNext()){
				Map.Entry<String,Object> entry=headerIterator.next();
				// Each header value is sent in its toString form.
				httpPost.addHeader(entry.getKey(),entry.getValue().toString());
			}
		}

		httpPost.setEntity(new StringEntity(this.requestString, "UTF-8"));

		CloseableHttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse != null) {
				int resCode = httpResponse.getStatusLine().getStatusCode();
				// 403 is reported as rate limiting. Any other status except 200 is reported as no
				// response.
				if (resCode == 403) {
					throw new Exception("您已被限流，请稍后再试");
				}
				if (resCode != 200) {
					throw new Exception("没有响应,请检查请求地址或网络连通性!");
				}

				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					responseTxt = EntityUtils.toString(entity, "UTF-8");
				} else {
					throw new Exception("没有响应,请检查请求地址或网络连通性!");
				}

				if (responseTxt == null || responseTxt.isEmpty()) {
					throw new Exception("没有响应,请检查请求地址或网络连通性!");
				}
			}
		} finally {
			if (httpResponse != null) {
				httpResponse.close();
			}
			// The response and the client are closed whether or not a check above throws.
			httpClient.close();
		}

		logger.info("完整响应报文:" + responseTxt);

		ObjectMapper mapper = new ObjectMapper();
		JavaType javaType = mapper.getTypeFactory().constructType(OpenBankHttpResponse.class);
		OpenBankHttpResponse openBankHttpResponse = mapper.readValue(responseTxt,
				javaType);

		// Checks run in order: code, msg, code equal to "0000", at least one business field, then
		// responseid. For example, code "0001" with a non-empty msg throws the gateway failure
		// before the business fields are looked at.
		if (openBankHttpResponse == null) {
			throw new Exception("响应报文解析失败!" + responseTxt);
		}
		// code,msg如果为空，直接报错，不需要尝试验签
		if (openBankHttpResponse.getCode() == null || openBankHttpResponse.getCode().isEmpty()) {
			throw new Exception("返回报文code为空!" + responseTxt);
		} else if (openBankHttpResponse.getMsg() == null || openBankHttpResponse.getMsg().isEmpty()) {
			throw new Exception("返回报文msg为空!" + responseTxt);
		} else if (!openBankHttpResponse.getCode().equals("0000")) {
			throw new Exception("调用网关失败，返回报文:" + responseTxt);
		} else if ((openBankHttpResponse.getBiz_content() == null || openBankHttpResponse.getBiz_content().isEmpty())
				&& (openBankHttpResponse.getBiz_encrypt() == null || openBankHttpResponse.getBiz_encrypt().isEmpty())) {
			throw new Exception("返回报文业务字段和加密业务字段都为空!" + responseTxt);
		} else if (openBankHttpResponse.getResponseid() == null || openBankHttpResponse.getResponseid().isEmpty()) {
			throw new Exception("返回报文responseid为空!" + responseTxt);
		}

		// Stays false unless a branch below verifies, so a missing sign or a sign type other than
		// the four named ones ends in the verification exception.
		Boolean verifyResponseRes = false;
		String responsePlainTxt = "";
		if(openBankHttpResponse.getSign()!=null&&!openBankHttpResponse.getSign().isEmpty()){
			// The same response text feeds both attempts in the hash branch and the single attempt
			// in the plain branch.
			responsePlainTxt = Utilities.getResponseText(openBankHttpResponse);
			// HASHANDSHA256/HASHANDSM3：先对明文做SHA256哈希后验签，失败时再用原文验签
			if ("HASHANDSHA256".equals(this.signType) || "HASHANDSM3".equals(this.signType)) {
				String responsePlainTxt256 = Utilities.computeSHA256(responsePlainTxt);

				verifyResponseRes= OpenBankHttpClient.getInstance().getSignService().verifyResponseData(responsePlainTxt256,
						openBankHttpResponse.getSign());

				if (!verifyResponseRes) {
					verifyResponseRes = OpenBankHttpClient.getInstance().getSignService()
							.verifyResponseData(responsePlainTxt, openBankHttpResponse.getSign());
				}
			}
			else if("SHA256".equals(this.signType) || "SM3".equals(this.signType))
			{
				// SHA256 and SM3 verify the raw text only, with no hashed attempt.
				verifyResponseRes = OpenBankHttpClient.getInstance().getSignService()
						.verifyResponseData(responsePlainTxt, openBankHttpResponse.getSign());
			}
		} else {
			// 返回报文缺少签名，视为验签失败
			verifyResponseRes = false;
		}

		// 验签失败报错
		if (!verifyResponseRes) {
			throw new Exception(
					"响应报文验签失败,验签明文" + responsePlainTxt + "\r\n网关返回报文:" + responseTxt);
		}

		if (openBankHttpResponse.getBiz_encrypt() != null && !openBankHttpResponse.getBiz_encrypt().isEmpty()) {
			// 有加密业务字段时解密返回，否则返回明文biz_content
			rtnString = OpenBankHttpClient.getInstance().getCrypt().deCrypt(openBankHttpResponse.getBiz_encrypt(),
					"utf-8");
		} else {
			// Reached only when biz_encrypt is empty, and the earlier check then guarantees
			// biz_content is not empty.
			rtnString = openBankHttpResponse.getBiz_content();
		}

		logger.info("业务响应报文:" + rtnString + "\tresponseid:" + openBankHttpResponse.getResponseid());

		return rtnString;
	}

	private String getPlainText(Map<String, Object> map) throws NoSuchAlgorithmException {
		// HASHANDSM3 and any type not listed, including HASHANDSHA256, sign the SHA-256 hash of
		// the canonical text. Only SM3 and SHA256 sign the text itself.
		String plainTxt = "";
		if (this.signType.equals("HASHANDSM3")) {
			// 先对签名明文做SHA256哈希
			plainTxt = Utilities.computeSHA256(Utilities.getSignPlainText(map));
		} else if (this.signType.equals("SM3")) {
			plainTxt = Utilities.getSignPlainText(map);
		}
		else if (this.signType.equals("SHA256")) {
			plainTxt = Utilities.getSignPlainText(map);
		}
		else {
			plainTxt = Utilities.computeSHA256(Utilities.getSignPlainText(map));
		}
		return plainTxt;
	}

	private Map<String, Object> dataBind() throws Exception {
		try {
			Utilities.isNotNull(this.appId, "APPID");
			Utilities.isNotNull(this.signType, "Sign_Type");
		} catch (Exception e) {
			// The exception is printed and rethrown unchanged, so the caller still sees the
			// original exception.
			e.printStackTrace();
			throw e;
		}
		Map<String, Object> req = new HashMap<String, Object>();

		// These seven keys are all the signed content. The caller adds sign only after signing.
		req.put("appid", this.appId);
		req.put("biz_data", this.bizData);
		req.put("sign_type", this.signType);
		req.put("encrypt_type", this.encryptType);
		req.put("encrypt_data", this.encryptData);
		req.put("timestamp", this.timestamp);
		req.put("nonce", this.nonce);

		return req;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 获取生成的请求字符串
	 */
	public String getRequestString() {
		return requestString;
	}

	/**
	 * @return the header
	 */
	public Map<String, Object> getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(Map<String, Object> header) {
		// The map is kept by reference, and a null map adds no headers when sending.
		this.header = header;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
}
