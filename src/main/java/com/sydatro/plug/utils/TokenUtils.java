/*
 * Builds a request token by passing the request URL, followed directly by the device id with no
 * separator, to DigestUtils.digest.
 */
package com.sydatro.plug.utils;

/**
 * 提供token创建工具
 *
 */
public class TokenUtils {
    public static String buildToken(String reqUrl, String deviceId) {
        StringBuffer sb = new StringBuffer();
        sb.append(reqUrl).append(deviceId);
        String digest = DigestUtils.digest(sb.toString());
        return digest;
    }
}
