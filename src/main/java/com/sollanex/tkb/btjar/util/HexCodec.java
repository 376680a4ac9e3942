package com.sollanex.tkb.btjar.util;

public class HexCodec {
    static byte LOOKUP[] = new byte[128];
    static byte[] EMPTY;

    static {
        initLookup();
        EMPTY = new byte[]{};
    }

    private static void initLookup() {
        for (int i = 0; i <= 9; i++) {
            LOOKUP['0' + i] = (byte) i;
        }
        for (int i = 0; i <= 'f' - 'a'; i++) {
            LOOKUP['a' + i] = (byte) (i + 10);
        }
        for (int i = 0; i <= 'F' - 'A'; i++) {
            LOOKUP['A' + i] = (byte) (i + 10);
        }
    }

    /**
     * Decode the specified String of Hex data and return the associated
     * bytes.
     *
     * @param str the String of Hex to be decoded
     * @return the byte array represented by the String of Hex
     * <code>str</code>
     */
    public static byte[] hexToBytes(String str) {
        byte[] buff = new byte[str.length() / 2];

        char[] chars = str.toCharArray();
        for (int i = 0, len = buff.length; i < len; i = i + 1) {
            int values = (hexValue(chars[2 * i]) << 4) | hexValue(chars[2 * i + 1]);
            buff[i] = (byte) values;
        }
        return buff;
    }

    /**
     * Convert the given sequence of bytes into an integer value.
     * <p/>
     * <code>len</code> must be 4 or less bytes. If
     * less than four then the most significant bytes will be treated
     * as zeros.
     *
     * @param num The number as a byte array
     * @return The given number as an integer value
     */
    public static int bytesToInt(byte[] num, int offset, int len) {
        int value = 0;
        for (int i = offset, end = offset + len; i < end; i++) {
            value = (value << 8) | (num[i] & 0xff);
        }
        return value;
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes, 0, bytes.length);
    }

    /**
     * Convert a sequence of bytes into a printable hex String.
     *
     * @param bytes the byte array to be converted to Hex format.
     * @return the String of Hex characters represented by the byte array
     * <code>bytes</code>
     */
    public static String toHex(byte[] bytes, int offset, int len) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int val = bytes[i + offset] & 0xff;
            if (val < 16) {
                ret.append("0");
            }
            ret.append(Integer.toHexString(val));
        }
        return ret.toString();
    }

    /**
     * Translate the specified hex character into the value it represents
     *
     * @param ch the char to be translated
     * @return the value of the hex char
     * @throws ArrayIndexOutOfBoundsException if ch is outside the ASCII range
     */
    private static byte hexValue(char ch) {
        return LOOKUP[ch];
    }

}
