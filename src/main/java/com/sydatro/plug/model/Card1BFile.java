/*
 * Parses a transaction record whose fields end at byte 27, including the balance after the
 * transaction and the TAC, into hex strings only. It restores itself from a Parcel by parsing the
 * raw bytes again.
 */
package com.sydatro.plug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydatro.plug.utils.HexUtils;

public class Card1BFile implements Parcelable {

	public String JYXH; 	// 交易序号
	public String JYHYE; 	// 交易后余额
	public String JYJE; 	// 交易金额
	public String JYLX;   	// 交易类型
	public String JYZDBH; 	// 终端编号
	public String JYRQ; 	// 交易日期
	public String JYSJ; 	// 交易时间
	public String TAC; 		// TAC码

	private byte[] data;
	
	public Card1BFile(byte[] response) {
		data = response;
		JYXH = HexUtils.bytesToHexRange(response, 0, 2);
		JYHYE = HexUtils.bytesToHexRange(response, 2, 3);
		// Unlike Card18File, the amount stays as hex text, so callers that need a number must
		// convert it.
		JYJE = HexUtils.bytesToHexRange(response, 5, 4);
		JYLX = HexUtils.bytesToHexRange(response, 9, 1);
		JYZDBH = HexUtils.bytesToHexRange(response, 10, 6);
		JYRQ = HexUtils.bytesToHexRange(response, 16, 4);
		JYSJ = HexUtils.bytesToHexRange(response, 20, 3);
		// The TAC takes the last four bytes the parse reads, offsets 23 to 26.
		TAC = HexUtils.bytesToHexRange(response, 23, 4);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Length before bytes, matching the read order in createFromParcel below.
		dest.writeInt(data.length);
		dest.writeByteArray(data);
	}

	public static final Parcelable.Creator<Card1BFile> CREATOR = new Creator<Card1BFile>() {
		@Override
		public Card1BFile[] newArray(int size) {
			return new Card1BFile[size];
		}

		@Override
		public Card1BFile createFromParcel(Parcel source) {
			int len = source.readInt();
            byte[] data = new byte[len];
            source.readByteArray(data);
			return new Card1BFile(data);
		}

	};
}
