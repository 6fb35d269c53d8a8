/*
 * Builds one signed, AES-encrypted gateway request, posts it as JSON over HTTP, and then checks,
 * verifies and decrypts the reply. Callers set the URL, sign type and business data, then call
 * generateRequestString. That call fills in the app id, encrypted data, timestamp and nonce, signs
 * the text built by dataBind and getPlainText, and serializes the result into requestString and an
 * H5 link. sendAndRecv must come after it, and it reuses signType to decide how the response
 * signature is checked. The app id, keys and signing all come from the static OpenBankHttpClient,
 * so that client must be initialized first.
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

/**
 * 网关请求报文对象
 *
 */
public class OpenBankHttpRequest {
	private static Logger logger = LoggerFactory.getLogger(OpenBankHttpRequest.class);	
	private String appId;   //应用id
	private String bizData; //业务数据
	private String signType;
	private String sign;  //签名值
	private String encryptType;
	private String encryptData;
	private String timestamp;
	private String nonce;	
	private String requestUrl;
	/**
	 * sendAndRecv adds each entry as an HTTP header. A null or empty map sends no custom headers.
	 */
	private Map<String, Object> header = new HashMap<String, Object>();   //支持定制请求头header
	private String requestString; 
	/**
	 * Value is in milliseconds. Zero or a negative value makes sendAndRecv use 60000 instead.
	 */
	private int timeout = 0;
	private String returnRequestStringH5;

	/**
	 * 返回H5请求报文
	 * @return
	 */
	public String getReturnRequestStringH5() {
		return returnRequestStringH5;
	}

	public void setReturnRequestStringH5(String returnRequestStringH5) {
		this.returnRequestStringH5 = returnRequestStringH5;
	}

	/**
	 * 设置请求业务信息
	 * @param data
	 */
	public void setBizData(String data) {
		// Null is stored as an empty string, so encryption and signing never receive null.
		bizData = data == null ? "" : data;
	}

	/**
	 * 设置请求业务信息，对象转为JSON
	 * @param data
	 */
	public void setBizData(Object data) throws Exception {
		// A null object also becomes an empty string. Any other object is written as JSON by a
		// default Jackson ObjectMapper.
		if (data == null)
			bizData = "";
		else
			bizData = new ObjectMapper().writeValueAsString(data);
	}
	
	/**
	 * 生成H5请求报文
	 */
	public void generateRequestStringH5()
	{
		// Every field is URL-encoded and appended after requestUrl, giving a link that carries the
		// same values as the JSON body. URLEncoder.encode throws on null, so this only works once
		// generateRequestString has filled every field.
		StringBuilder temp = new StringBuilder();
		temp.append("?encrypt_type=" + URLEncoder.encode(encryptType));
		temp.append("&appid=" + URLEncoder.encode(appId));
		temp.append("&sign=" + URLEncoder.encode(sign));
		temp.append("&encrypt_data=" + URLEncoder.encode(encryptData));
		temp.append("&biz_data=" + URLEncoder.encode(bizData));
		temp.append("&sign_type=" + URLEncoder.encode(signType));
		temp.append("&nonce=" + URLEncoder.encode(nonce));
		temp.append("&timestamp=" + URLEncoder.encode(timestamp));
		
		returnRequestStringH5 =requestUrl + temp.toString();		
	}
	
	
	/**
	 * 生成业务请求报文
	 * @throws Exception 
	 */
	public void generateRequestString() throws Exception {
		// The app id is read from the shared client, replacing any earlier value in this object.
		appId = OpenBankHttpClient.getInstance().getAppId();
		encryptType = "AES";
		if(encryptType != null && !encryptType.isEmpty())
		{
			// bizData is encrypted as UTF-8 and then cleared, so the plain business data never
			// appears in the signed map or in the JSON body.
			encryptData = OpenBankHttpClient.getInstance().getAesCrypt().enCrypt(bizData, "utf-8");
			bizData = "";
		}else
		{
			encryptData = "";
		}
		//时间戳 yyyy-MM-dd HH:mm:ss
		Date date = new Date();
		// Timestamp and nonce are fresh on every call, so the signature changes even for identical
		// data. The timestamp uses the JVM's default time zone, and the nonce is a random UUID
		// with its dashes removed (32 hex characters).
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		timestamp = format.format(date);
		//随机字符串  32位字符串
		nonce = UUID.randomUUID().toString().replace("-", "");
		// 获取map
		Map<String, Object> map = dataBind();
		// 获取签名明文
		String plainTxt = getPlainText(map);
		logger.info("签名明文:" + plainTxt);
		// 签名结果
		sign = OpenBankHttpClient.getInstance().getSignService().signData(plainTxt);
		// sign is added only after the plain text was built, so it is never part of what gets
		// signed.
		map.put("sign", sign);
		
		logger.info("签名结果:" + sign);
		
		// The JSON body holds the seven fields from dataBind plus sign. HashMap keeps no fixed key
		// order, so field order in the body is not guaranteed.
		ObjectMapper mapper  = new ObjectMapper();
		// 请求报文转换
		requestString = mapper.writeValueAsString(map);
		logger.info("请求报文:" + requestString);
		
		//生成H5的请求报文
		generateRequestStringH5();
	}
	
	
	/**
	 * 发起业务请求并获取响应结果
	 * @return
	 * @throws Exception
	 */
	public String sendAndRecv() throws Exception {
		String rtnString = "";
		String responseTxt= "";
		
		// Both values are checked before any connection is opened. requestString exists only after
		// generateRequestString has run.
		Utilities.isNotNull(requestUrl, "RequestUrl");
		Utilities.isNotNull(requestString, "requestString");
		int timeOut = 0;
		if (timeout > 0) {
			timeOut = timeout;
		} else {
			timeOut = 60000;
		}
		// The same limit applies to waiting for a pooled connection, to connecting and to each
		// socket read. With the default, each of these phases may take up to 60000 ms.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(timeOut)
				.setConnectTimeout(timeOut)
				.setSocketTimeout(timeOut)
				.build();
		// A new client is built for each call and closed in the finally block, so no connection is
		// shared between requests.
		CloseableHttpClient httpClient = HttpClients.custom()
				.setDefaultRequestConfig(requestConfig).build();

		HttpPost httpPost = new HttpPost(requestUrl);
		      
		if (header != null && header.size() > 0) {
			Iterator<Map.Entry<String, Object>> headerIterator = header
					.entrySet().iterator();
			while (headerIterator.hasNext()) {
				Map.Entry<String, Object> entry = headerIterator.next();
				httpPost.addHeader(entry.getKey(), entry.getValue().toString());
			}
		}

		httpPost.setEntity(new StringEntity(requestString, "UTF-8"));
		CloseableHttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);

			if (httpResponse != null) {
				int resCode = httpResponse.getStatusLine().getStatusCode(); 			
				// 403 is tested before the general non-200 check so that it gets its own
				// rate-limit message.
				if(resCode ==403)
				{
					throw new Exception("您已被限流，请稍后再试");
				}
			
				// Any status other than 200, a missing entity or an empty body all throw the same
				// connectivity message.
				if (resCode != 200) {
					throw new Exception("没有响应,请检查请求地址或网络连通性!");
				}

				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					throw new Exception("没有响应,请检查请求地址或网络连通性!");
				}
			
				responseTxt = EntityUtils.toString(entity, "UTF-8");
				if (responseTxt == null || responseTxt.isEmpty()) {
					throw new Exception("没有响应,请检查请求地址或网络连通性!");
				}
			}
		} finally {
			// The response and the client are closed even when a status check above throws.
			if (httpResponse != null) {
				httpResponse.close();
			}
			httpClient.close();
		}
		
		logger.info("完整响应报文:"+ responseTxt);	
		
		// 响应报文转换
		ObjectMapper mapper  = new ObjectMapper();
		JavaType javaType = mapper.getTypeFactory().constructType(OpenBankHttpResponse.class);	
		// Malformed JSON makes readValue throw. The null check below only catches a body that
		// parses to null, such as the literal null.
		OpenBankHttpResponse openBankHttpResponse =mapper.readValue(responseTxt, javaType);

		if (openBankHttpResponse == null) {
			throw new Exception("响应报文解析失败!" + responseTxt);
		}
		
		// Checks run in this order: code, msg, success code "0000", at least one of biz_content
		// and biz_encrypt, then responseid. The first failure throws with the full response text
		// appended.
		if(openBankHttpResponse.getCode()==null||openBankHttpResponse.getCode().isEmpty())
		{
			throw new Exception("返回报文code为空!"
					+ responseTxt);
		}	
		
		if(openBankHttpResponse.getMsg()==null||openBankHttpResponse.getMsg().isEmpty())
		{
			throw new Exception("返回报文msg为空!"
					+ responseTxt);
		}	
		
		if(!openBankHttpResponse.getCode().equals("0000"))
		{
			throw new Exception("调用网关失败，返回报文:"
					+ responseTxt);
		}
		
		if((openBankHttpResponse.getBiz_content()==null||openBankHttpResponse.getBiz_content().isEmpty())&&
		(openBankHttpResponse.getBiz_encrypt()==null||openBankHttpResponse.getBiz_encrypt().isEmpty()))
		{
			throw new Exception("返回报文业务字段和加密业务字段都为空!"
					+ responseTxt);
		}
		
		if(openBankHttpResponse.getResponseid()==null||openBankHttpResponse.getResponseid().isEmpty())
		{
			throw new Exception("返回报文responseid为空!"
					+ responseTxt);
		}
		
		// This starts false, so a response with no sign fails verification below instead of being
		// accepted.
		Boolean verifyResponseRes = false;
		String responsePlainTxt = "";
		if (openBankHttpResponse.getSign() != null
				&& !openBankHttpResponse.getSign().isEmpty()) 
		{		
			responsePlainTxt = Utilities.getResponseText(openBankHttpResponse);	
			// For a non-SHA256 signType, the request signed a SHA-256 digest. The response is
			// therefore checked first against the digest of its plain text, and if that fails,
			// against the plain text itself. With SHA256, only the plain text is tried.
			if (!"SHA256".equals(signType)) {
				String responsePlainTxt256 = Utilities
						.computeSHA256(responsePlainTxt);
				verifyResponseRes = OpenBankHttpClient.getInstance()
						.getSignService()
						.verifyResponseData(responsePlainTxt256, openBankHttpResponse.getSign());

				// 验签失败，用未做哈希的明文再验签
				if (!verifyResponseRes) {
					verifyResponseRes = OpenBankHttpClient.getInstance()
							.getSignService()
							.verifyResponseData(responsePlainTxt, openBankHttpResponse.getSign());
				}
			} else {
				verifyResponseRes = OpenBankHttpClient.getInstance()
						.getSignService()
						.verifyResponseData(responsePlainTxt, openBankHttpResponse.getSign());
			}
		}

		// 验签失败
		if (!verifyResponseRes) {
			throw new Exception("响应报文验签失败,验签明文" + responsePlainTxt + "\r\n网关返回报文:"
                + responseTxt);
		}
		
		//只选择业务解密字段进行解密。
		if(openBankHttpResponse.getBiz_encrypt()!=null&& !openBankHttpResponse.getBiz_encrypt().isEmpty())
		{
			// biz_encrypt takes priority and is AES-decrypted as UTF-8. Otherwise biz_content is
			// returned as is, and the earlier check guarantees that one of the two is non-empty.
			rtnString = OpenBankHttpClient.getInstance().getAesCrypt().deCrypt(openBankHttpResponse.getBiz_encrypt(), "utf-8");
		}else
		{
			rtnString = openBankHttpResponse.getBiz_content();
		}

		logger.info("业务响应报文:"+ rtnString+"\tresponseid:"
                + openBankHttpResponse.getResponseid());	
		
		return rtnString;
	}
	
	/**
	 * 获取签名明文
	 * @param map
	 * @return
	 * @throws NoSuchAlgorithmException 
	 */
	private String getPlainText(Map<String, Object> map) throws NoSuchAlgorithmException
	{
		String plainTxt = "";
		// With SHA256, the text from Utilities.getSignPlainText is signed as is. Any other value
		// signs Utilities.computeSHA256 of that text instead. signType is non-null here because
		// dataBind has already checked it.
		if (signType.equals("SHA256")) {
			plainTxt =  Utilities.getSignPlainText(map);
		} else {
			plainTxt = Utilities.computeSHA256(Utilities.getSignPlainText(map));
		}
		return plainTxt;
	}
	
	/**
	 * 请求报文设置，校验失败时抛出异常
	 */
	private Map<String, Object> dataBind() throws Exception
	{		
		// Validation failures are printed, then thrown on to the caller.
		try {
			Utilities.isNotNull(appId, "APPID");
			Utilities.isNotNull(signType, "Sign_Type");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}		
		// These keys are the wire names for both the JSON body and the H5 link. biz_data is
		// already empty after encryption, and sign is added later by generateRequestString.
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("appid", appId);
		req.put("biz_data", bizData);
		req.put("sign_type", signType);
		req.put("encrypt_type",encryptType);
		req.put("encrypt_data",encryptData);
		req.put("timestamp", timestamp);
		req.put("nonce", nonce);
		
		return req;
	}
	
		
	/**
	 * 设置签名算法类型
	 * @param signType
	 */
	public void setSignType(String signType) {
		// Must be set before generateRequestString, because dataBind rejects a missing value and
		// sendAndRecv uses it again to pick the response check.
		this.signType = signType;		
	}
	
		
	/**
	 * 设置超时时间（毫秒），不大于0时使用60000
	 */
	
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	


	/**
	 * 获取请求完整报文信息
	 * 
	 * @return
	 */
	public String getRequestString()
	{
		// Null until generateRequestString has run.
		return requestString;
	}
	
	
	/**
	 * 获取自定义请求头
	 * 
	 * @return
	 */
	public Map<String, Object> getHeader() {
		// The live map is returned, so entries a caller adds here are sent by the next
		// sendAndRecv.
		return header;
	}
	
	
	/**
	 * 设置自定义请求头
	 */
	public void setHeader(Map<String, Object> header) {
		this.header = header;
	}
	
	
	/**
	 * 设置请求url地址
	 */
	public void setRequestUrl(String requestUrl)
	{
		// Used both as the POST target and as the prefix of the H5 link.
		this.requestUrl = requestUrl;
	}

}
