/*
 * Holds a version string and six algorithm-name String constants, three for AES/SHA256 and three
 * for SM4/SM3; each algorithm constant's value is its own name.
 */
package com.selvetro.openbank.common;

public class Contants {
	/*
	 * 当前版本号
	 */
	public static final String VERSION = "V1.1.0";
	/*
	 * 是否使用AES算法进行对称加密
	 */
	public static final String AES = "AES";
	/*
	 * 是否使用SHA256算法进行摘要
	 */
	public static final String SHA256 = "SHA256";
	/*
	 * 是否使用HASHANDSHA256算法进行摘要并加密
	 */
	public static final String HASHANDSHA256 = "HASHANDSHA256";

	/*
	 * 是否使用SM4算法进行对称加密
	 */
	public static final String SM4 = "SM4";
	/*
	 * 是否使用SM3算法进行摘要
	 */
	public static final String SM3 = "SM3";
	/*
	 * 是否使用HASHANDSM3算法进行摘要并加密
	 */
	public static final String HASHANDSM3 = "HASHANDSM3";
}
