package com.sydatro.plug.card;

import com.sydatro.plug.utils.HexUtils;

/**
 * 卡片指令（ISO 7816-4 / PBOC 电子钱包）
 */
public class CardCommands {
	// 选择支付系统环境 1PAY.SYS.DDF01
	public static final byte[] selectApplication = HexUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100");
	// 选择主文件 3F00
	public static final byte[] selectMasterFile = HexUtils.hexStringToBytes("00A40000023F00");
	// 选择电子钱包应用 1001
	public static final byte[] selectDedicatedFile = HexUtils.hexStringToBytes("00A40000021001");
	// 按AID选择交通联合应用
	public static final byte[] selectTransitUnionApplication = HexUtils.hexStringToBytes("00A4040008A00000063201010500");
	// 按AID选择城市一卡通互联互通应用
	public static final byte[] selectCityUnionApplication = HexUtils.hexStringToBytes("00A4040009A0000000038698070100");
	// 选择应用目录 3F01
	public static final byte[] selectDirectory3F01 = HexUtils.hexStringToBytes("00A40000023F01");
	// 选择应用目录 DF01
	public static final byte[] selectDirectoryDF01 = HexUtils.hexStringToBytes("00A4000002DF01");
	// 读电子存折余额
	public static final byte[] getBalanceType1 = HexUtils.hexStringToBytes("805C000104");
	// 读电子钱包余额
	public static final byte[] getBalanceType2 = HexUtils.hexStringToBytes("805C000204");
	// 读二进制文件 SFI 0x15（公共应用基本信息）
	public static final byte[] readBinary15 = HexUtils.hexStringToBytes("00B0950000");
	// 读记录 SFI 0x19 第2条
	public static final byte[] readRecord2 = HexUtils.hexStringToBytes("00B202CC00");
	// 取随机数
	public static final byte[] initializeUpdateWithChallenge = HexUtils.hexStringToBytes("0084000004");
	// 圈存初始化（电子存折），后接密钥索引、金额、终端号
	public static final byte[] initializeUpdateType1 = HexUtils.hexStringToBytes("805000010B");
	// 圈存初始化（电子钱包），后接密钥索引、金额、终端号
	public static final byte[] initializeUpdateType2 = HexUtils.hexStringToBytes("805000020B");
	// 圈存，后接交易日期时间、MAC2
	public static final byte[] creditForLoad = HexUtils.hexStringToBytes("805200000B");
}
