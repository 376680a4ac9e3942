/*
 * Static helpers: a sleep that swallows interruption, and a fill of leading bytes that throws when
 * len exceeds the buffer length.
 */
package com.sollanex.tkb.btjar.util;

import java.util.Arrays;

public class ThreadUtil {
    /**
     * 休眠指定毫秒数，中断时只打印异常
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将缓冲区前len个字节置为value
     */
    public static void fill(byte[] buffer, byte value, int len) {
        Arrays.fill(buffer, 0, len, value);
    }
}
