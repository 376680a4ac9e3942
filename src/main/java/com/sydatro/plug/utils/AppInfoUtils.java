/*
 * Reads details of the app's own package from PackageManager: version name, version code, package
 * name, and two colon-separated uppercase hex fingerprints of the first signature. getPackageInfo
 * requests signature data and feeds both fingerprint methods, while the three version and name
 * getters each run their own lookup. When a getter's package-not-found exception occurs, it is
 * printed and the getter returns its default ("", 0 or null) instead of propagating.
 */
package com.sydatro.plug.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * 
 * 获取app的版本信息工具类
 */

public class AppInfoUtils {

    /**
     * 获取包的管理者信息
     * 
     * @param context
     * @return
     */
    public static PackageInfo getPackageInfo(Context context) {
        // Returned as null when the package name lookup throws.
        PackageInfo packageInfo = null;
        // 获取包的管理者
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_SIGNATURES is what fills packageInfo.signatures, which both fingerprint methods
            // index.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * 获取app的版本名versionName的值
     * 
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        // Returned as "" when the lookup throws.
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取app的版本号versionCode的值
     * 
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        // A null context returns 0 without querying PackageManager.
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * 获取包名的值
     * 
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        String packageName = "";
        // A null context returns "" without querying PackageManager.
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                // The package is looked up by context.getPackageName(), so the name read back is
                // that same package's name.
                packageName = packageInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return packageName;
    }

    /**
     * 获取签名的sha1值
     * 
     * @param context
     * @return
     */
    public static String getSignatureSha1(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // Only the first signature is used, even when several are present.
        Signature signature = packageInfo.signatures[0];
        byte[] signatureBytes = signature.toByteArray();

        // The signature bytes are parsed as an X.509 certificate and re-encoded, so the SHA1 below
        // covers cert.getEncoded() rather than the raw bytes.
        ByteArrayInputStream stream = new ByteArrayInputStream(signatureBytes);
        CertificateFactory factory = null;
        try {
            factory = CertificateFactory.getInstance("");
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        // 获取证书
        X509Certificate cert = null;
        try {
            cert = (X509Certificate) factory.generateCertificate(stream);

        } catch (CertificateException e) {
            e.printStackTrace();
        }

        String genericSignature = null;
        try {

            // SHA1 yields 20 bytes, which become 20 hex pairs joined by 19 colons.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] encoded = md.digest(cert.getEncoded());
            genericSignature = toColonHex(encoded);
            if (genericSignature != null) {
                // toColonHex already uppercases every pair, so for hex digits this second pass
                // changes nothing.
                genericSignature = genericSignature.toUpperCase(Locale.getDefault());// 转化成大写
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return genericSignature;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so byte -1 gives "ffffffff" and the last
     * two characters "ff" are kept. A value such as 10 gives "a" and is padded to "0a". Each pair
     * is uppercased, and a colon goes between pairs but not after the last one.
     */
    private static String toColonHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String hexString = Integer.toHexString(bytes[i]);// 把转化成hex
            int length = hexString.length();
            if (length == 1) {
                hexString = "0" + hexString;
            }
            if (length > 2) {
                hexString = hexString.substring(length - 2, length);
            }
            sb.append(hexString.toUpperCase(Locale.getDefault()));
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /**
     * 获取签名的摘要值
     * 
     * @param context
     * @return
     */
    public static String getSignatureMd5(Context context) {
        // Stays null when the digest algorithm lookup throws.
        String strCert = null;
        try {
            PackageInfo packageInfo = getPackageInfo(context);
            Signature[] signatures = packageInfo.signatures;
            // 取签名数据的第一个
            Signature sign = signatures[0];
            // 获取消息摘要
            MessageDigest md = MessageDigest.getInstance("");
            // 更新消息摘要
            md.update(sign.toByteArray());
            // 完成消息摘要计算
            byte digest[] = md.digest();
            // Unlike the SHA1 path, this digest is taken over the raw signature bytes, not a
            // re-encoded certificate.
            strCert = toColonHexDigest(digest);
            if (strCert != null) {
                strCert = strCert.toUpperCase(Locale.getDefault());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return strCert;
    }

    /**
     * Produces the same colon-separated format as toColonHex, but through a table lookup whose
     * digits are already uppercase.
     */
    private static String toColonHexDigest(byte[] digest) {
        StringBuffer strCert = new StringBuffer();
        int size = digest.length;
        for (int i = 0; i < size; i++) {
            appendHexByte(digest[i], strCert);
            if (i < (size - 1)) {
                strCert.append(":");
            }
        }

        return strCert.toString();
    }

    private static void appendHexByte(byte b, StringBuffer strB) {// 把byte转化成char
        final char[] HEX = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                'F' };
        // Masking before the shift drops sign-extension bits, so byte -1 (0xFF) indexes 15 twice
        // and gives "FF".
        strB.append(HEX[(b & 0x00F0) >> 4]);// 高位
        strB.append(HEX[b & 0x000F]);// 低位
    }
}
