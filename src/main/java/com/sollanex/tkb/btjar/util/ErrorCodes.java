/*
 * Maps four-character status code strings such as "6982" to user-facing messages, mostly in
 * Chinese. A static block fills the table once, and getMessage looks codes up. Several codes map
 * to an empty message, which getMessage treats the same as an unknown code.
 */
package com.sollanex.tkb.btjar.util;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodes {
    /**
     * Written only in the static block below; getMessage only reads it.
     */
    private static Map<String, String> messages = new HashMap<>();

    static {
        // Codes with empty text stay in the table, but getMessage turns their text into "", just
        // as it does for a code that is not in the table.
        messages.put("6200", "");
        messages.put("6281", "警告 回送数据可能");
        messages.put("6282", "");
        messages.put("6283", "警告 选中的文件无效");
        messages.put("6284", "");
        messages.put("6300", "");
        messages.put("", "");
        messages.put("6400", "状态标志位没有变");
        messages.put("6581", "");
        messages.put("6700", "");
        messages.put("6882", "不支持安全报文");
        messages.put("6981", "命令与文件结构不相容，当前文件非所需文件");
        messages.put("6982", "您操作条件（AC）不满足，没有校验PIN");
        messages.put("6983", "您的卡已被锁定 请联系发卡方解锁");
        messages.put("6984", "随机数无效，引用的数据无效");
        messages.put("6985", "使用条件不满足");
        messages.put("6986", "不满足命令执行条件（不允许的命令，INS有错）");
        messages.put("6987", "");
        messages.put("6988", "");
        messages.put("", "");
        messages.put("", "数据域参数不正确");
        messages.put("", "功能不支持；创建不允许；目录无效；应用锁定");
        messages.put("", "该文件未找到");
        messages.put("", "该记录未找到");
        messages.put("", "文件预留空间不足");
        messages.put("", "");
        messages.put("", "引用数据未找到");
        messages.put("", "");
        messages.put("", "");
        messages.put("", "不支持的类：CLA有错");
        messages.put("", "");
        messages.put("", "");
        messages.put("", "不支持的指令代码");
        messages.put("9301", "");
        messages.put("9302", "");
        messages.put("9303", "应用被永久锁定");
        messages.put("9401", "交易金额不足");
        messages.put("9402", "交易计数器达到最大值");
        messages.put("9403", "密钥索引不支持");
        messages.put("9406", "");
        messages.put("6900", "");
        messages.put("6901", "命令不接受（无效状态）");
        messages.put("", "正常 需发GET RESPONSE命令");
        messages.put("6600", "接收通讯超时");
        messages.put("6601", "");
        messages.put("6602", "");
        messages.put("6603", "");
        messages.put("6604", "");
        messages.put("", "");
        messages.put("1000", "暂不支持该类卡");
        messages.put("1001", "");
        messages.put("1002", "连接保持失败，卡片已经离开");
        messages.put("1003", "数据回复不完整");
        messages.put("1004", "数据发送失败");
        messages.put("1005", "");
        messages.put("1006", "当前界面状态无法执行次操作");
        messages.put("1007", "");
        messages.put("1007", "");
        messages.put("9998", "");
        messages.put("9999", "设备已经断开连接");
        messages.put("1011", "");
        messages.put("1012", "");
        messages.put("1013", "");
    }

    /**
     * Returns null for a null or empty code, the stored text for a known code with non-blank text,
     * and "" in every other case. For example, "6982" gives the PIN message, while "6200" and
     * "ABCD" both give "".
     */
    public static String getMessage(String code) {
        if (code == null || code.length() == 0) return null;
        // Upper-casing makes the lookup ignore letter case, so a code passed as "6a82" is looked
        // up as "6A82".
        String msg = messages.get(code.toUpperCase());
        // trim also catches text made only of spaces. Blank and missing entries both come back as
        // "", never null, so null means only a null or empty code.
        if (msg == null || msg.trim().length() == 0)
            msg = "";
        return msg;
    }
}
