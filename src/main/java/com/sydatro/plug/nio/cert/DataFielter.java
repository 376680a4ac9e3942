/*
 * Rewrites a request header in place before it is sent. Plain PASSWORD and PASSWORD_NEW values in
 * DATA are replaced by the hex of their digest. ENTITY_OBJ is replaced by the Base64 of its RSA
 * encryption under a certificate key read from the app assets, and a DESKEY field is set in DATA.
 * Any failure becomes a NetworkException carrying the cause's message.
 */
package com.sydatro.plug.nio.cert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Base64;

import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.utils.HexUtils;

import java.io.InputStream;
import java.security.PublicKey;

import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class DataFielter {
	public enum Mode{
		NULL,CERT,DES
	}
	static final int[] REQ_CODES = {
		
	};
	private JSONObject requestJson;
	private Activity context;
	
	public DataFielter(Activity context,JSONObject requestJson){
		this.context = context;
		this.requestJson = requestJson;
	}
	
	/**
	 * 对 PASSWORD 字段中的内容进行散列操作
	 * 对 ENTITY_OBJ 字段中的内容进行非对称的加密
	 */
	public JSONObject encodeData() throws NetworkException{
		try {
			// getInt throws if REQ_CODE is missing, and that surfaces as a NetworkException below.
			int code = requestJson.getInt("REQ_CODE");
			
			boolean newkey = false;
			
			// Sets newkey when the request code is one of those listed in REQ_CODES.
			loop:
			for(int rc : REQ_CODES){
				if(code == rc) {
					newkey = true;
					break loop;
				}
			}
			
			JSONObject data = requestJson.getJSONObject("DATA");
			
			/*==============================Password加密(散列)处理===================================*/
			//1.转换明文密码
			
			if(!data.isNull("PASSWORD")){
				data.put("PASSWORD", HexUtils.bytesToHex(DigestUtils.digest(data.getString("PASSWORD").getBytes("UTF-8"))));
			}
			
			if(!data.isNull("PASSWORD_NEW")){
				data.put("PASSWORD_NEW", HexUtils.bytesToHex(DigestUtils.digest(data.getString("PASSWORD_NEW").getBytes("UTF-8"))));
			}
			
			/*===================================非对称加密==============================*/
			if(!requestJson.isNull("ENTITY_OBJ")){
				PublicKey key;
				// try-with-resources closes the asset stream once the key has been read.
				try (InputStream in = context.getAssets().open("")) {
					key = CertRsaUtils.loadPublicKey(in);
				}
				// getBytes() here uses the platform default charset, unlike the UTF-8 used for the
				// passwords.
				byte[] b = requestJson.getJSONObject("ENTITY_OBJ").toString().getBytes();
				byte[] o = CertRsaUtils.rsaEncrypt(b, key);
				// Base64.DEFAULT inserts line breaks into long output, and these end up inside the
				// JSON string value.
				requestJson.put("ENTITY_OBJ", Base64.encodeToString(o, Base64.DEFAULT));
			}
			
			//2.不加密
			data.put("DESKEY", HexUtils.bytesToHex(DigestUtils.ZERO_BLOCK));
			
		}catch(Exception e){
			e.printStackTrace();
			throw new NetworkException(e.getMessage());
		}
		return requestJson;
	}
}
