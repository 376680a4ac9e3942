/*
 * Turns bytes into a lowercase hex string, two digits per byte.
 */
package com.sollanex.tkb.btjar.util;

public class HexUtil {
    public static String bytesToHex(byte[] bytes, int offset, int length) {
        // length counts hex digits, not bytes, and is rounded up to whole bytes. For example,
        // length 3 reads 2 bytes and yields 4 digits.
        int num = length / 2;
        if (length % 2 != 0) {
            num++;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < num; i++) {
            sb.append(Integer.toHexString((bytes[i + offset] & 0xf0) >> 4));
            sb.append(Integer.toHexString(bytes[i + offset] & 0x0f));
        }
        return sb.toString();
    }
}
