/*
 * Converts between hex text, byte arrays and big-endian integers. The static initializer fills a
 * 128-entry table that maps the ASCII codes of '0'-'9', 'a'-'f' and 'A'-'F' to the values 0-15.
 * Every other entry stays 0.
 */
package com.sydatro.plug.utils;

public class HexUtils {

    //用于把char变成byte
	static byte[] hexValues = new byte[128];
	static byte emptyBytes[] = new byte[] {};
	
	//创建hx[值] -> int[值]的对应关系
	static {
		initHexValues();
	}

	/**
	 * 赋值
	 */
	private static void initHexValues() {
	    //数字0-9变成bt[0x30-0x39]为0-9
		for (int i = 0; i <= 9; ++i) {
			hexValues[0x30 + i] = (byte) i;
		}
		//将小写字符变成bt[0x61-0x66]=10-15
		for (int i = 0; i <= 5; ++i) {
			hexValues[0x61 + i] = (byte) (0xa + i);
		}
		//将大写字符变成bte[0x41-0x46]=10-15
		for (int i = 0; i <= 5; ++i) {
			hexValues[0x41 + i] = (byte) (0xa + i);
		}
	}

	/**
	 * Converts hex string to byte array.
	 * 
	 * @param hex
	 * @return
	 */
	//用于把char变成数字
	public static byte[] hexStringToBytes(String hex) {
		char[] chars = hex.toCharArray();
		// Odd-length input drops the last character, so "abc" yields the single byte 0xAB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int j = 0; j < bytes.length; ++j) {
			// The high nibble is shifted left four bits and OR-ed with the low one, so "7f" gives
			// 0x70 | 0x0F = 0x7F.
			bytes[j] = (byte) ((hexCharValue(chars[(j * 2)]) << 4) | hexCharValue(chars[(j * 2 + 1)]));
		}
		return bytes;
	}

	private static byte hexCharValue(char ch) {
		return hexValues[ch];
	}  

	/**
	 * Converts integer to big-endian bytes
	 * 
	 * @param value
	 * @param size
	 * @return
	 */
	public static byte[] intToBytes(int value, int size) {
		byte[] b = new byte[size];
		int tmpInt;
		for (int i = 0; i < size; i++) {
			// For value 0x1234 and size 2, i=0 shifts by 8 to give 0x12 and i=1 shifts by 0 to
			// give 0x34, most significant byte first.
			tmpInt = value >> (size - i - 1) * 8 & 0xff;
			b[i] = (byte) tmpInt;
		}
		return b;
	}
	
	/**
	 * Reads length bytes from offset as a big-endian number, so {0x12, 0x34} gives 0x1234. With
	 * more than four bytes, the earlier ones are shifted out.
	 */
	public static int bytesToInt(byte[] b, int offset, int length) {
		int i = 0;
		for (int j = offset; j < offset+length; j++) {
			i <<= 8;
			i |= b[j] & 0xff;
		}
		
		return i;
	}

	public static String bytesToHex(byte[] bytes) {
		return bytesToHexRange(bytes, 0, bytes.length);
	}
	
	public static String bytesToHexRange(byte[] bytes, int offset, int length) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int value = bytes[i+offset] & 0xff;
			// Values below 0x10 get a leading zero, so every byte becomes exactly two lowercase
			// hex characters.
			if (value < 0x10)
				buff.append("0");
			buff.append(Integer.toHexString(value));
		}
		return buff.toString();
	}
}
