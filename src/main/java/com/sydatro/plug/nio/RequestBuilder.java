/*
 * Assembles a JSON request for the server and sends it through NIOConnection. The constructor
 * fills a header with the request code, device and app identity, and a digest of the app
 * signature, and it nests the DATA object inside. putHeader, putData and putEntity then add fields
 * to the header, DATA and entity objects. toPayload attaches the entity only when it has fields
 * and passes the header through DataFielter, which hashes password fields and encrypts the entity.
 * sendTo runs the exchange on a one-thread pool and waits at most 20 seconds. It turns failures
 * into NetworkException and otherwise returns the response JSON.
 */
package com.sydatro.plug.nio;

import android.app.Activity;
import android.content.Context;

import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.nio.cert.DataFielter;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.AppInfoUtils;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.DigestUtils;
import com.sydatro.plug.utils.NetworkUtils;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
	private final byte version = 1;
	private int requestCode;
	
	private Activity activity;
	private JSONObject header;
	private JSONObject data;
	private JSONObject entity;
	
	public RequestBuilder(Activity ctx, int requestCode) {
		activity = ctx;
		this.requestCode = requestCode;
		buildHeader(new UserPreference(ctx).getUuid(), new UserPreference(activity).getUid());
	}

	private void buildHeader(String uuid, String uid){
		try {
			//======================HEADER=================================
			header = new JSONObject();
			data = new JSONObject();
			entity = new JSONObject();
			
			header.put("REQ_CODE", requestCode);
			header.put("ENCRY_FLAG", 1);					//加密标志
			header.put("APP_MODE", "");						//应用模块标识
			header.put("PROTOCOL_VER", "2");
			header.put("IS_TEST", "0");
			// A new random value per builder, so each request header carries a different UUID.
			header.put("UUID", UUID.randomUUID().toString());		//UUID
			header.put("MAC_NO", NetworkUtils.getMacAddress(activity));	//MC地址
			header.put("IMEI", CommonUtils.getImei(activity));				//IMEI
			header.put("VERSINNAME", CommonUtils.getVersionName(activity));	//当前客户端版本名称
			header.put("VERSINCODE", CommonUtils.getVersionCode(activity));	//当前客户端版本号
			header.put("PHONE_MODEL", android.os.Build.MODEL);
			header.put("", android.os.Build.MODEL +"-"+ android.os.Build.VERSION.RELEASE);
			header.put("", "" + CommonUtils.getSystemInfo());
			header.put("USERNAME", uid);
			header.put("UID", uuid);
			header.put("", uuid);
			// DATA holds the same object that putData changes later, so fields added after
			// construction still appear in the payload.
			header.put("DATA", data);
			
			//====================SIGN==================================================
			header.put("PNAME", AppInfoUtils.getPackageName(activity));

			//签名
			String sign = 
					DigestUtils.digest(AppInfoUtils.getSignatureMd5(activity) 
							+ AppInfoUtils.getSignatureSha1(activity) 
							+ AppInfoUtils.getPackageName(activity) 
							+ AppInfoUtils.getVersionCode(activity) 
							+ AppInfoUtils.getVersionName(activity));
			header.put("SIGN", sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求头中加一个字段
	 */
	public RequestBuilder putHeader(String key, String value){
		try {
			header.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public String toPayload() throws NetworkException{
		// An empty entity is left out of the header, and DataFielter then skips its encryption
		// step.
		if(entity.length() > 0){
			try {
				header.put("ENTITY_OBJ", entity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new DataFielter(activity, header).encodeData().toString();
	}
	
	/**
	 * 默认请求的服务器地址
	 */
	public JSONObject send() throws NetworkException{
		return sendTo(TkbApplication.serverHost, TkbApplication.serverPort);
	}
	
	/**
	 * 向定义的服务器地址发送请求
	 */
	public synchronized JSONObject sendTo(final String host,final int port) throws NetworkException{
		JSONObject result = null;
		Map<String,Object> resultMap = new HashMap<String,Object>();
		resultMap.clear();
		final InetSocketAddress address = new InetSocketAddress(host, port);
		final NIOConnection connection = NIOConnection.getInstance(address);
		final RequestBuilder requestBuilder = this;
		// A new pool for each call. Calling shutdown right after submit lets its thread exit once
		// the task ends.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future<Map<String,Object>> future = executor.submit(new Callable<Map<String,Object>>() {
			@Override
			public Map<String,Object> call() throws NetworkException {
				// 获取请求内容
				return request();
			}
			public Map<String,Object> request() throws NetworkException{
				return connection.sendRequest(requestBuilder, address);
			}
			
		});
		executor.shutdown();
		try {
			// The wait here is also 20 seconds, the same as NIOConnection's connect wait. A slow
			// connect plus the read time can therefore reach this timeout first.
			resultMap = future.get(20,TimeUnit.SECONDS );
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_interrupted_error));
		} catch (ExecutionException e) {
			e.printStackTrace();
			// A NetworkException thrown inside sendRequest arrives here wrapped, and its message
			// is passed on to the caller.
			throw new NetworkException(e.getCause().getMessage());
		} catch (TimeoutException e) {
			e.printStackTrace();
			throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_timeout));
		}catch(Exception e){
			throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
		}finally{
			//请求未结束（超时、中断）时，结束它并释放资源；已结束的请求已自行释放
			if(!future.isDone()){
				connection.cleanup(1);
			}
		}
		// sendRequest puts "data" on every normal return, so null is returned only when the map
		// lacks that key.
		if(resultMap.containsKey("data")){
			result = (JSONObject) resultMap.get("data");
		}
		return result;
	}
	
	/**
	 * Null values are skipped instead of stored, so putData(key, null) leaves an existing key
	 * unchanged.
	 */
	public RequestBuilder putData(String key, Object obj){
		if(obj != null){
			try {
				data.put(key, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
	
	/**
	 * Entity fields are encrypted together as one JSON string by DataFielter before sending. Null
	 * values are skipped here too.
	 */
	public RequestBuilder putEntity(String key, Object obj){
		if(obj != null){
			try {
				entity.put(key, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
	
	public Context getContext() {
		return activity;
	}
	
}
