/*
 * Holds one API response as separate string fields: a result code and message, a signature and its
 * sign type, an encryption type with encrypted content, the plain reply body, and a request id
 * under two field names. Every getter is public and every setter is private. Code outside this
 * class can therefore only read the values, and filling them needs the class itself or reflection.
 */
package com.selvetro.openbank.dto;

/**
 * 模块名称：数据传输类 功能描述：调用API,返回响应的数据
 */

public class OpenBankHttpResponse {

	/**
	 * 响应代码
	 */
	private String code;

	/**
	 * 描述
	 */
	private String msg;

	/**
	 * 签名
	 */
	private String sign;

	/**
	 * 签名方式
	 */
	private String sign_type;

	/**
	 * 加密方式
	 */
	private String encrypt_type;

	/**
	 * 加密内容
	 */
	private String biz_encrypt;

	/**
	 * 返回报文
	 */
	private String biz_content;
	/**
	 * 请求id
	 */
	private String response_id;
	
	/**
	 * 请求id（旧字段名）
	 */
	private String responseid;

	

	public String getCode() {
		return code;
	}

	/**
	 * Private, like all setters here: a field stays null unless set from inside the class or
	 * through reflection.
	 */
	private void setCode(String code) {

		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	private void setMsg(String msg) {

		this.msg = msg;
	}

	public String getSign() {
		return sign;
	}

	private void setSign(String sign) {

		this.sign = sign;
	}

	public String getSign_type() {
		return sign_type;
	}

	private void setSign_type(String sign_type) {

		this.sign_type = sign_type;
	}

	public String getEncrypt_type() {
		return encrypt_type;
	}

	private void setEncrypt_type(String encrypt_type) {

		this.encrypt_type = encrypt_type;
	}

	public String getBiz_encrypt() {
		return biz_encrypt;
	}

	private void setBiz_encrypt(String biz_encrypt) {
		this.biz_encrypt = biz_encrypt;
	}

	public String getBiz_content() {
		return biz_content;
	}

	private void setBiz_content(String biz_content) {

		this.biz_content = biz_content;
	}

	/**
	 * @return the response_id
	 */
	public String getResponse_id() {
		return response_id;
	}

	/**
	 * @param response_id
	 *            the response_id to set
	 */
	private void setResponse_id(String response_id) {
		this.response_id = response_id;
	}

	/**
	 * Kept apart from response_id, and neither getter falls back to the other, so a caller must
	 * check both to find the id.
	 */
	public String getResponseid() {
		return responseid;
	}

	private void setResponseid(String responseid) {
		this.responseid = responseid;
	}

	
}
