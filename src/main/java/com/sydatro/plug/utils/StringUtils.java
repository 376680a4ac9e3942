package com.sydatro.plug.utils;

public class StringUtils {

    /**
     * Checks if a CharSequence is empty ("") or null.
     * 
     * 
     * <pre>
     * StringUtils.isEmpty(null)      = true
     * StringUtils.isEmpty(&quot;&quot;)        = true
     * StringUtils.isEmpty(&quot; &quot;)       = false
     * StringUtils.isEmpty(&quot;bob&quot;)     = false
     * StringUtils.isEmpty(&quot;  bob  &quot;) = false
     * </pre>
     * 
     * @param cs
     *            the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(CharSequence cs) {
	return cs == null || cs.length() == 0;
    }

    /**
     * 填充字符串，左侧补充指定长度。
     * 
     * padLeft(null, *, *) = null 如果目标字符串为null，则返回null。
     * 
     * padLeft("", 3, "zap") = "zap" 如果字符串为空，则使用padStr来进行填充。
     * 
     * padLeft("abc", 5, "") = "  abc" 当padStr为空的时候，使用空格来进行填充。
     * 
     * padLeft("abc", 5, "zap") = "zaabc" 使用padStr来进行填充。
     * 
     * padLeft("abc", 7, "zap") = "zapzabc" padStr长度不足时，重复padStr来进行填充。
     * 
     * padLeft("abc", 7, "zapzapz") = "zapzabc" 字符串填充超出长度时，超过的部分将被舍弃。
     * 
     * 
     * @param str
     *            目标字符串
     * @param length
     *            填充的目标长度
     * @param padStr
     *            填充用重复字符串
     * @return 填充后的字符串
     */
    public static String padLeft(String str, int length, String padStr) {
	if (str == null) {
	    return null;
	}
	if (isEmpty(padStr)) {
	    padStr = " ";
	}
	int padLen = padStr.length(); // 填充字符串长度
	int strLen = str.length(); // 目标字符串长度
	int pads = length - strLen; // 需要填充的字符长度

	if (pads <= 0) {
	    return str; // 目标字符串长度大于填充目标长度，不进行填充，返回原值。
	}
	if (padLen == 1 && pads <= 8192) {// 如果填充字符串长度恰好为1，使用padLeft(String str, int size, char padChar)进行填充
	    return padLeft(str, length, padStr.charAt(0));

	} else if (pads == padLen) {// 需要填充的长度，恰好与填充字符串相等
	    return padStr.concat(str);

	} else if (pads < padLen) { // 需要填充的长度小于填充字符串长度
	    return padStr.substring(0, pads).concat(str);
	}
	char[] padding = new char[pads];
	char[] padChars = padStr.toCharArray();
	for (int i = 0; i < pads; i++) {
	    padding[i] = padChars[i % padLen];
	}
	return new String(padding).concat(str);
    }

    /**
     * 填充字符串，左侧补充指定长度。
     * 
     * padLeft(null, *, *) = null 如果目标字符串为null，则返回null。
     * 
     * padLeft("", 3, 'z') = "zzz" 如果字符串为空，则使用padChar来进行填充。
     * 
     * padLeft("bat", 3, 'z') = "bat" 当原值长度超出填充长度时，不进行填充。
     * 
     * padLeft("bat", 5, 'z') = "zzbat" 使用padChar来进行填充。
     * 
     * @param str
     *            目标字符串
     * @param length
     *            填充的目标长度
     * @param padChar
     *            填充用重复字符
     * @return 填充后的字符串
     */
    public static String padLeft(String str, int length, char padChar) {
	if (str == null) {
	    return null;
	}
	int pads = length - str.length();
	if (pads <= 0) {
	    return str;
	}
	if (pads > 8192) {
	    return padLeft(str, length, String.valueOf(padChar));
	}
	return repeatChar(padChar, pads).concat(str);
    }

    /**
     * 返回指定字符指定数量组成的字符串。
     * 
     * @param chars
     *            重复的字符
     * @param number
     *            字符数
     * @return 重复字符组成的字符串
     */
    public static String repeatChar(char chars, int number) {
	char[] temp = new char[number];
	while (number > 0) {
	    temp[--number] = chars;
	}
	return new String(temp);
    }
}
