/*
 * Appends one decimal check digit to a device code. The digit comes from XOR-ing every byte of the
 * code and taking the low four bits modulo 10.
 */
package com.sydatro.plug.utils;

public class CheckDigit {

    /**
     * 计算校验位并追加到字符串末尾
     * 
     * @param deviceCode
     * @return
     */
    public static String appendCheckDigit(String deviceCode) {
        String content = "" + deviceCode;
        //取Hex的值再转回字节
        byte[] bytes = HexUtils.hexStringToBytes(HexUtils.bytesToHex(content.getBytes()));
        byte sum = bytes[0];
        //逐字节异或
        for (int i = 1; i < bytes.length; i++) {
            sum = (byte) (sum ^ bytes[i]);
        }
        //校验位
        int checkDigit = (sum & 0xF) % 10;
        content += checkDigit;
        return content;
    }
}
