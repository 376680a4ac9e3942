/*
 * Stand-in for the card issuer's load key, shared by the backend stand-in (it checks MAC1 and signs the
 * load with MAC2, request 1101) and the card stand-in (it makes MAC1 and checks MAC2). PBOC e-purse style,
 * one key for every card; every value is hex, amounts and balances in fen as 4 bytes big-endian:
 *   SK   = 3DES-ECB(KEY, PRN(4) || online counter(2) || 8000)            session key of one load
 *   MAC1 = MAC(SK, balance before(4) || amount(4) || 02 || terminal id(6))
 *   MAC2 = MAC(SK, amount(4) || 02 || terminal id(6) || date yyyyMMdd(4) || time HHmmss(3))
 *   MAC(K, data) = first 4 bytes of the last block of DES-CBC(K, zero IV) over data || 80 00.. (to 8n bytes)
 *   auth(random) = 3DES-ECB(KEY, random || 00.. (to 8 bytes)), the cryptogram of the online APDU (1111/1112)
 */
package com.sydatro.plug.stub.backend;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Mac {
    public static final String KEY = "404142434445464748494A4B4C4D4E4F";

    private Mac() {
    }

    public static String mac1(String prn, String counter, int balanceBefore, int amount, String terminalId) {
        return mac(sessionKey(prn, counter), hex4(balanceBefore) + hex4(amount) + "02" + terminalId);
    }

    public static String mac2(String prn, String counter, int amount, String terminalId, String date, String time) {
        return mac(sessionKey(prn, counter), hex4(amount) + "02" + terminalId + date + time);
    }

    public static String auth(String random) {
        return hex(crypt("DESede/ECB/NoPadding", key3(), null, pad(random, "00")));
    }

    static byte[] sessionKey(String prn, String counter) {
        return crypt("DESede/ECB/NoPadding", key3(), null, bytes(prn + counter + "8000"));
    }

    static String mac(byte[] key, String data) {
        byte[] out = crypt("DES/CBC/NoPadding", key, new byte[8], pad(data + "80", "00"));
        return hex(Arrays.copyOfRange(out, out.length - 8, out.length - 4));
    }

    private static byte[] key3() {
        return bytes(KEY + KEY.substring(0, 16));
    }

    private static byte[] pad(String hex, String filler) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() == 0 || sb.length() % 16 != 0) {
            sb.append(filler);
        }
        return bytes(sb.toString());
    }

    private static byte[] crypt(String algorithm, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeySpec spec = new SecretKeySpec(key, algorithm.substring(0, algorithm.indexOf('/')));
            if (iv == null) {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex4(int value) {
        return String.format("%08X", value);
    }

    static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("not hex: " + hex);
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
