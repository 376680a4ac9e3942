/*
 * Loads a certificate from a stream, takes its public key, and encrypts a byte array with RSA in
 * ECB mode without padding. DataFielter uses it to encrypt the ENTITY_OBJ field.
 */
package com.sydatro.plug.nio.cert;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 加载证书公钥并进行 RSA 加密
 */
public class CertRsaUtils extends DigestUtils{
	
	/**
	 * The stream is read but not closed here, so the caller owns it.
	 */
	public static Certificate loadCertificate(InputStream in) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("");
		
		return factory.generateCertificate(in);
	}
	public static PublicKey loadPublicKey(InputStream inputStream) throws CertificateException{
		Certificate cert = loadCertificate(inputStream);
		
		return cert.getPublicKey();
	}
	/**
	 * 构建RSA算法加密后的参数
	 */
	public static byte[] rsaEncrypt(byte[] bytes,PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// With no padding, the input must be no longer than the key's modulus in bytes, or doFinal
		// throws.
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		
		cipher.init(Cipher.ENCRYPT_MODE, key);
		
		return cipher.doFinal(bytes);
	}
}
