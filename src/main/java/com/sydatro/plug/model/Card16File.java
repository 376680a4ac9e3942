/*
 * Decodes a cardholder record, with one-byte flags and IDs as hex and the name and ID number as
 * text. It rebuilds every field from the raw bytes when read back from a Parcel.
 */
package com.sydatro.plug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydatro.plug.utils.HexUtils;

public class Card16File implements Parcelable {
	
	public String LXBS;// 联系标识
	public String ZGBS;// 职工标识
	public String XM;// 姓名
	public String ZJHM;// 证件号码
	public String ZJLX;// 证件类型
	public String XTYGH;// 系统员工号

	private byte[] data;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("持卡人联系标示：").append(LXBS).append("\n")
			.append("职工标示：").append(ZGBS).append("\n")
			.append("持卡人姓名：").append(XM).append("\n")
			.append("持卡人证件号码：").append(ZJHM).append("\n")
			.append("证件类型：").append(ZJLX).append("\n")
			.append("系统员工号：").append(XTYGH).append("\n");
		return sb.toString();
	} 

	/**
	 * The text fields end at byte 54, so a shorter array makes the String constructor throw an
	 * IndexOutOfBoundsException.
	 */
	public Card16File(byte[] response) {
		data = response;
		LXBS = HexUtils.bytesToHexRange(response, 0, 1);
		ZGBS = HexUtils.bytesToHexRange(response, 1, 1);
		// Decoded with the platform default charset; trim strips padding spaces and zero bytes at
		// either end.
		XM = new String(response, 2, 20).trim(); // 姓名
		ZJHM = new String(response, 22, 32).trim(); // 证件号码
		ZJLX = HexUtils.bytesToHexRange(response, 54, 1); // 证件类型
		XTYGH = HexUtils.bytesToHexRange(response, 55, 3); // 系统员工号
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(data.length);
		dest.writeByteArray(data);
	}

	public static final Parcelable.Creator<Card16File> CREATOR = new Creator<Card16File>() {
		@Override
		public Card16File[] newArray(int size) {
			return new Card16File[size];
		}

		@Override
		public Card16File createFromParcel(Parcel source) {
			int len = source.readInt();
            byte[] data = new byte[len];
            source.readByteArray(data);
			return new Card16File(data);
		}
	};
}
