/*
 * Builds and hashes the text that signatures cover. Request maps and a response's fields go
 * through one sort-filter-join rule, so both sides of a signature see the same text, and that text
 * can then be hashed to lowercase hex. A separate check rejects null or empty strings and puts the
 * field name in the message.
 */
package com.selvetro.openbank.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;

import com.selvetro.openbank.dto.OpenBankHttpResponse;

/**
 * 工具类：非空校验、签名明文拼接、SHA256摘要
 */
public class Utilities {

	/**
	 * 值为null或空串时抛出异常，异常信息带字段名
	 */
	public static void isNotNull(String value, String name) throws Exception {
		if (value == null || value.isEmpty()) {
			throw new Exception(name + "不能为空");
		}
	}

	/**
	 * 签名明文：按key升序，去掉值为空的项，key=value之间用&连接
	 */
	public static String getSignPlainText(Map<String, Object> map) {
		// Keys sort in natural String order and null or empty values drop out: {b=2, a="", c=null,
		// d=x} gives "b=2&d=x", and an empty map gives "".
		return new TreeMap<String, Object>(map).entrySet().stream()
				.filter(entry -> entry.getValue() != null && !entry.getValue().toString().isEmpty())
				.map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
	}

	/**
	 * 文本UTF-8字节的SHA256摘要，小写十六进制
	 */
	public static String computeSHA256(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// The result is always 64 hex characters, since SHA-256 yields 32 bytes.
		return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 响应报文验签明文：除sign外的各字段，规则同getSignPlainText
	 */
	public static String getResponseText(OpenBankHttpResponse response) {
		// sign is left out because it is the value being checked; both response_id and responseid
		// are put, and whichever is null or empty drops out of the text.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", response.getCode());
		map.put("msg", response.getMsg());
		map.put("sign_type", response.getSign_type());
		map.put("encrypt_type", response.getEncrypt_type());
		map.put("biz_encrypt", response.getBiz_encrypt());
		map.put("biz_content", response.getBiz_content());
		map.put("response_id", response.getResponse_id());
		map.put("responseid", response.getResponseid());
		return getSignPlainText(map);
	}
}
