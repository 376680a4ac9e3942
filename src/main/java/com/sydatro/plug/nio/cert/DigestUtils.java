/*
 * Holds a shared 16-byte array and hashes a whole byte array in one call, creating a new
 * MessageDigest each time.
 */
package com.sydatro.plug.nio.cert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
	public static final byte[] ZERO_BLOCK = new byte[16];
	/**
	 * 摘要算法
	 */
	public static byte[] digest(byte[] input) throws NoSuchAlgorithmException{
		MessageDigest md = MessageDigest.getInstance("");
		
		md.update(input);
		
		return md.digest();
	}
}
