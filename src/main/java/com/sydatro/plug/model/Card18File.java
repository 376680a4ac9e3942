/*
 * Parses one fixed-layout transaction record into hex strings for each field, the amount also as
 * an int, and a Date built from the date and time bytes. Records compare by that Date, newest
 * first, so sorting a list puts the latest transaction at index 0. Equality covers the raw bytes
 * and every parsed field, while the hash uses the bytes alone. Every field is derived from the
 * bytes, so equal objects still hash alike.
 */
package com.sydatro.plug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydatro.plug.utils.DateUtils;
import com.sydatro.plug.utils.HexUtils;

import java.util.Arrays;
import java.util.Date;

public class Card18File implements Parcelable, Comparable<Card18File> {
	
	public String JYXH; 	// 交易序号
	public String TZXE; 	// 钱包余额
	public int JYJE; 	// 交易金额
	public String JYJE_S; 	// 交易金额
	public String JYLX;   	// 交易类型
	public String JYZDBH; 	// 终端编号
	public String JYRQ; 	// 交易日期
	public String JYSJ; 	// 交易时间

	public Date dateTime;

	private byte[] data;


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Card18File other = (Card18File) obj;
		if (JYJE != other.JYJE)
			return false;
		if (JYJE_S == null) {
			if (other.JYJE_S != null)
				return false;
		} else if (!JYJE_S.equals(other.JYJE_S))
			return false;
		if (JYLX == null) {
			if (other.JYLX != null)
				return false;
		} else if (!JYLX.equals(other.JYLX))
			return false;
		if (JYRQ == null) {
			if (other.JYRQ != null)
				return false;
		} else if (!JYRQ.equals(other.JYRQ))
			return false;
		if (JYSJ == null) {
			if (other.JYSJ != null)
				return false;
		} else if (!JYSJ.equals(other.JYSJ))
			return false;
		if (JYXH == null) {
			if (other.JYXH != null)
				return false;
		} else if (!JYXH.equals(other.JYXH))
			return false;
		if (JYZDBH == null) {
			if (other.JYZDBH != null)
				return false;
		} else if (!JYZDBH.equals(other.JYZDBH))
			return false;
		if (TZXE == null) {
			if (other.TZXE != null)
				return false;
		} else if (!TZXE.equals(other.TZXE))
			return false;
		if (!Arrays.equals(data, other.data))
			return false;
		if (dateTime == null) {
			if (other.dateTime != null)
				return false;
		} else if (!dateTime.equals(other.dateTime))
			return false;
		return true;
	}

	public String toString() {
		// Fields are appended back to back with no separator.
		StringBuffer sb = new StringBuffer();
		sb.append(JYXH).append(TZXE).append(JYJE_S)
				.append(JYLX).append(JYZDBH).append(JYRQ).append(JYSJ);

		return sb.toString();
	}

	public Card18File(byte[] response) {
		data = response;
		JYXH = HexUtils.bytesToHexRange(response, 0, 2);
		TZXE = HexUtils.bytesToHexRange(response, 2, 3);
		// The same four bytes are kept twice: as a number via bytesToInt for arithmetic, and as
		// hex text for display.
		JYJE = HexUtils.bytesToInt(response, 5, 4);
		JYJE_S = HexUtils.bytesToHexRange(response, 5, 4);
		JYLX = HexUtils.bytesToHexRange(response, 9, 1);
		JYZDBH = HexUtils.bytesToHexRange(response, 10, 6);
		JYRQ = HexUtils.bytesToHexRange(response, 16, 4);
		JYSJ = HexUtils.bytesToHexRange(response, 20, 3);
		// Reads the date and time bytes together (offset 16, count 7) and parses that hex with
		// DateUtils.dayPattern.
		dateTime = DateUtils.parseDate(
				HexUtils.bytesToHexRange(response, 16, 7),
				DateUtils.dayPattern);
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

	public static final Parcelable.Creator<Card18File> CREATOR = new Creator<Card18File>() {
		@Override
		public Card18File[] newArray(int size) {
			return new Card18File[size];
		}

		@Override
		public Card18File createFromParcel(Parcel source) {
			int len = source.readInt();
            byte[] data = new byte[len];
            source.readByteArray(data);
			return new Card18File(data);
		}

	};

	@Override
	public int compareTo(Card18File other) {
		// Reversed order: a later dateTime returns -1, so records at 10:00 and 09:00 sort with
		// 10:00 first. Both dateTime values must be non-null, and equal times return 0 however the
		// other fields differ.
		if (dateTime.after(other.dateTime)) {
			return -1;
		} else if (dateTime.before(other.dateTime)) {
			return 1;
		} else {
			return 0;
		}
	}
}
