/*
 * Appends device and app details to a log text and posts it on a new background thread as one
 * multipart file part to TkbApplication.logServer. The upload thread builds the file name from the
 * error tag, the stored user id, the memo and a timestamp. Errors are printed or dropped, and
 * nothing is reported back to the caller.
 */
package com.sydatro.plug.utils;

import android.os.Build;

import com.sollanex.tkb.btjar.util.AppContextUtil;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.ui.base.TkbApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 上传日志，附带本机信息
 */
public class LogUploader {
	public static void upload(String error, String memo, String data) {
		try {
			// The context comes from AppContextUtil, which TkbApplication.onCreate sets, so these
			// lookups rely on the application having started.
			data += "\nIMEI:" + CommonUtils.getImei(AppContextUtil.getContext());
			data += "\nVERSINNAME:" + CommonUtils.getVersionName(AppContextUtil.getContext());
			data += "\nVERSINCODE:" + CommonUtils.getVersionCode(AppContextUtil.getContext());
			data += "\nPHONE_MODEL:" + Build.MODEL;
			data += "" + Build.MODEL + "-" + Build.VERSION.RELEASE;
			data += "" + CommonUtils.getNetworkAddress();
			// Network I/O runs off the calling thread. An exception while gathering the details
			// above skips the upload entirely.
			new UploadThread(error, memo, data).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//后台上传日志的线程
	private static class UploadThread extends Thread {
		/**
		 * These hold the error, memo and data arguments of upload, in that order.
		 */
		String tag, source, content;

		public UploadThread(String tag, String source, String content) {
			this.content = content;
			this.tag = tag;
			this.source = source;
		}

		@Override
		public void run() {
			super.run();

			DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String uid = new UserPreference(AppContextUtil.getContext()).getUid();
			String createtime = format.format(new Date());
			// 文件名组成：标识+UID+来源+日期
			String filename = "cardErr_" + tag + "_" + uid + "_" + source + "_" + createtime + ".txt";
			StringBuffer sb = new StringBuffer(content);
			// The file name always has a constant prefix, so in practice this check skips the
			// upload only when the content is empty.
			if (filename.trim().length() > 0 && sb.length() > 0) {
				String end = "\r\n";
				String twoHyphens = "--";
				String boundary = "";
				OutputStream ds = null;
				HttpURLConnection conn = null;
				try {
					byte[] fileBytes = sb.toString().getBytes("UTF-8");
					StringBuilder headerBuilder = new StringBuilder();
					headerBuilder.append(twoHyphens).append(boundary).append(end);
					// 设置文件名称
					headerBuilder.append(
							"Content-Disposition: form-data; name=\"" + filename + "\"; filename=\"" + filename + "\"")
							.append(end);
					headerBuilder.append("Content-Type: image/jpeg").append(end).append(end);
					// 写入文件头部，head
					byte[] header = headerBuilder.toString().getBytes("UTF-8");
					// The closing delimiter of the multipart body, written after the file bytes.
					byte[] endInfo = new StringBuilder().append(end).append(twoHyphens).append(boundary).append(twoHyphens).append(end)
							.toString().getBytes("UTF-8");

					URL url = new URL(TkbApplication.logServer + "/NCI_DOWN/uploadLog.do");

					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					// Content-Length is the sum of exactly the three arrays written below, so any
					// change to what is written must keep this total in step.
					int contentLength = header.length + fileBytes.length + endInfo.length;
					conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
					// 开始上传数据
					conn.setDoOutput(true);
					ds = conn.getOutputStream();
					ds.write(header);
					ds.write(fileBytes, 0, fileBytes.length);
					ds.write(endInfo);
					// getResponseCode blocks until the server answers. A 200 response only
					// produces a log line.
					if (conn.getResponseCode() == 200) {
						LogUtils.info("TAG", "");
					}
					// On IOException the stream is closed in the catch instead, and the finally
					// block disconnects the connection on both paths.
					ds.close();
				} catch (IOException e) {
					if (ds != null) {
						try {
							ds.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
	}

}
