/*
 * Splits a raw card file byte array into fixed-position hex fields in the constructor and keeps
 * the bytes. Parcelling therefore ships only the raw array, and the Creator rebuilds every field
 * by running the same parse again. toString shows the raw bytes rather than the parsed fields.
 */
package com.sydatro.plug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.HexUtils;

public class Card15File implements Parcelable {
	
	public String FKFBS;// 发卡方标识
	public String FKFDM;// 发卡方代码
	public String CSDM;// 城市代码
	public String HYDM;// 行业代码
	public String YJ; // 卡类型
	public String QYBS;// 启用标识
	public String YYBB;// 应用版本
	public String HLHTBS;// 互联互通标识
	public String YYXLH;// 应用序列号
	public String QYRQ;// 启用日期
	public String YXRQ;// 有效日期
	public String KZULX;// 卡背景图ID
	public String KZILX;// 卡图标ID
	public String YWWT;

	private byte[] data;
	
	@Override
	public String toString() {
		// Hex of every byte except the final two.
		return HexUtils.bytesToHexRange(data, 0, data.length - 2);
	} 
	
	public byte[] getData() {
		return data;
	}

	public Card15File(byte[] response) {
		data = response;
		FKFBS = HexUtils.bytesToHexRange(response, 0, 8);
		FKFDM = HexUtils.bytesToHexRange(response, 0, 2);
		// FKFBS covers the first 8 bytes, overlapping FKFDM, CSDM, HYDM and YJ. When its hex
		// contains "2150", CSDM is read from bytes 0–1, the same bytes as FKFDM; otherwise it
		// comes from bytes 2–3.
		if (FKFBS.indexOf("2150") >= 0) {
			CSDM = HexUtils.bytesToHexRange(response, 0, 2);
		} else {
			CSDM = HexUtils.bytesToHexRange(response, 2, 2);
		}

		HYDM = HexUtils.bytesToHexRange(response, 4, 2);
		YJ = HexUtils.bytesToHexRange(response, 6, 2);
		QYBS = HexUtils.bytesToHexRange(response, 8, 1);
		YYBB = HexUtils.bytesToHexRange(response, 9, 1);
		HLHTBS = HexUtils.bytesToHexRange(response, 10, 2);
		// Only city code "3300" passes the 8-byte serial through CommonUtils.toSerialNo; every
		// other city keeps the plain hex.
		if ("3300".equals(CSDM)) {
			String XLH = HexUtils.bytesToHexRange(response, 12, 8);
			YYXLH = CommonUtils.toSerialNo(XLH);
		} else {
			YYXLH = HexUtils.bytesToHexRange(response, 12, 8);
		}
		QYRQ = HexUtils.bytesToHexRange(response, 20, 4);
		YXRQ = HexUtils.bytesToHexRange(response, 24, 4);
		KZULX = HexUtils.bytesToHexRange(response, 28, 1);
		KZILX = HexUtils.bytesToHexRange(response, 29, 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The length goes first so createFromParcel can size its array before readByteArray fills
		// it; the write order and the read order must match.
		dest.writeInt(data.length);
		dest.writeByteArray(data);
	}

	public static final Parcelable.Creator<Card15File> CREATOR = new Creator<Card15File>() {
		@Override
		public Card15File[] newArray(int size) {
			return new Card15File[size];
		}

		@Override
		public Card15File createFromParcel(Parcel source) {
			int len = source.readInt();
            byte[] data = new byte[len];
            source.readByteArray(data);
			return new Card15File(data);
		}

	};
}
