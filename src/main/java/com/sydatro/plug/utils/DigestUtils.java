/*
 * encode makes the same call as digest, so a password's encoding equals the plain digest of that
 * text; input is converted to UTF-8 first.
 */
package com.sydatro.plug.utils;

/**
 * 摘要工具：使用nio.cert.DigestUtils的摘要算法，结果为十六进制字符串；摘要失败返回null
 */
public class DigestUtils {
	public static String digest(String text) {
		try {
			return HexUtils.bytesToHex(com.sydatro.plug.nio.cert.DigestUtils.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 密码摘要
	 */
	public static String encode(String password) {
		return digest(password);
	}
}
