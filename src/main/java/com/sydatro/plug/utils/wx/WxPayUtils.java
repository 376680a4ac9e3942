/*
 * Builds and sends WeChat Pay requests: nonce and timestamp values, a signature over name/value
 * pairs plus API_KEY, an XML body from the same pairs, an HTTP POST of that body, and parsing of
 * the XML reply into a map. Pairs are used in the order the caller gives them, for signing as well
 * as for the XML, so callers control the order.
 */
package com.sydatro.plug.utils.wx;

import android.util.Xml;

import com.sydatro.plug.utils.DigestUtils;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 微信支付工具：随机串、时间戳、签名、XML、下单请求与预支付结果解析
 */
public class WxPayUtils {
	private static final String API_KEY = "YOUR_WX_API_KEY";

	public static String createNonceStr() {
		// A random UUID with its hyphens removed gives 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static long createTimeStamp() {
		// Whole seconds since the epoch; the milliseconds are truncated.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 签名：参数按顺序拼成 k=v&...&key=API_KEY 后取摘要
	 */
	public static String createSign(List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (BasicNameValuePair p : params) {
			// Pairs are appended as given, without sorting or escaping, and each one ends with &.
			// For example, (a,1),(b,2) yields a=1&b=2&key= followed by API_KEY.
			sb.append(p.getName()).append('=').append(p.getValue()).append('&');
		}
		sb.append("key=").append(API_KEY);
		return DigestUtils.digest(sb.toString());
	}

	/**
	 * 调起支付的签名，规则同下单签名
	 */
	public static String createPaySign(List<BasicNameValuePair> params) {
		return createSign(params);
	}

	public static String toXml(List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (BasicNameValuePair p : params) {
			// Each pair becomes one element under a single xml root, e.g. (a,1) gives
			// <xml><a>1</a></xml>.
			sb.append('<').append(p.getName()).append('>').append(p.getValue())
					.append("</").append(p.getName()).append('>');
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * POST XML，返回应答内容；失败返回null
	 */
	public static byte[] postXml(String url, String body) {
		try {
			byte[] data = body.getBytes("ISO8859-1");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			// Any status other than 200 returns null without reading the response body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			while ((len = in.read(b)) != -1) {
				buf.write(b, 0, len);
			}
			in.close();
			return buf.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析统一下单应答XML为键值表（prepay_id等）；解析失败返回null
	 */
	public static Map<String, String> parsePrepay(String xml) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// The root element is skipped, and each child's text is stored under its tag name;
				// nextText leaves the parser on that child's end tag. A repeated tag keeps its
				// last value, and a child holding nested elements makes nextText throw, which ends
				// in null.
				if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
					result.put(parser.getName(), parser.nextText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
}
