package com.selvetro.openbank.common;

/**
 * 常量定义类
 */
public class Contants {
	
	/**
	 * 版本号
	 */
	public static final String VERSION = "V1.1.0";
	
	/**
	 * 对称加密算法 
	 */
	public static final String ENCRYPT_TYPE = "AES";

	/**
	 * 签名方式: 计算签名摘要算法
	 */
	public static final String SHA256 ="SHA256" ;
	/**
	 * 签名方式：HASH摘要&签名算法
	 */
	public static final String HASHANDSHA256 = "HASHANDSHA256";



}
