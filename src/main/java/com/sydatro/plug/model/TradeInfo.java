/*
 * Carries the card and transaction fields of one trade between components through a Parcel.
 * writeToParcel and the private Parcel constructor move 29 fields in one fixed order, so a field
 * added to one must be added at the same position in the other. Fields outside that list, such as
 * cardType, busiCode, tradeAfterBalance, realAmount and isDoubleKey, are never written and come
 * back as their defaults.
 */
package com.sydatro.plug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydatro.plug.manager.OrderManager;

import java.util.List;

public class TradeInfo implements Parcelable {

    public String cardType;

    public Card15File card15File;

    public List<Card18File> card18Files;

    public String cardNo;

    public String cardPrintNo;

    public String cityCode;

    public String seqNO;

    public String card19File;

    public String uid;

    public String name;

    public int tradeAmount;

    public int creditsNum;

    public String date;

    public String time;

    public String tradeDevType;

    public int tradeType;

    public int tradeBeforeBalance;

    public String tradeCount;

    public String keyVersion;

    public String alglndMark;

    public String PRN;

    public String MAC1;

    public String MAC2;

    public String TAC;

    public String divdata;

    public String lastTradeInfo;

    public String card05File;

    public int tradeAfterBalance;

    public String busiFlowId;

    public OrderManager.BusiCode busiCode;

    public String online_password;

    public String bank_NO;

    public String order_ID;

    public String random;


    public int countDown;

    /**
     * An int code here, unlike the OrderManager.TradeStatus enum held by TradeDetail and
     * TradeList; it is one of the parcelled fields.
     */
    public int tradeStatus;
    public String sequenceId;
    public String tacFlag;

    public String apdus;


    public int realAmount;

    public boolean isDoubleKey;

    /**
     * Starts true. The Parcel constructor runs this initializer and never reads the flag, so an
     * unparcelled copy is always true whatever the sender held.
     */
    public boolean isCityUnion = true;


    public TradeInfo() {

    }

    /**
     * Reads must mirror writeToParcel one for one. A missing or reordered read shifts every later
     * value onto the wrong field; for example, swapping the tacFlag and sequenceId reads would
     * exchange their contents.
     */
    private TradeInfo(Parcel in) {
        card15File = in.readParcelable(Card15File.class.getClassLoader());
        // readArrayList returns a raw list whose elements are unmarshalled with Card18File's class
        // loader.
        card18Files = in.readArrayList(Card18File.class.getClassLoader());
        cardNo = in.readString();
        cardPrintNo = in.readString();
        cityCode = in.readString();
        seqNO = in.readString();
        card19File = in.readString();
        uid = in.readString();
        name = in.readString();
        tradeAmount = in.readInt();
        creditsNum = in.readInt();
        date = in.readString();
        time = in.readString();
        tradeBeforeBalance = in.readInt();
        tradeCount = in.readString();
        keyVersion = in.readString();
        alglndMark = in.readString();
        PRN = in.readString();
        MAC1 = in.readString();
        MAC2 = in.readString();
        TAC = in.readString();
        divdata = in.readString();
        lastTradeInfo = in.readString();
        card05File = in.readString();

        busiFlowId = in.readString();

        random = in.readString();

        tradeStatus = in.readInt();
        tacFlag = in.readString();
        sequenceId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags constant is handed on to card15File's own writeToParcel. A null card15File is
        // written as null by writeParcelable and read back as null.
        dest.writeParcelable(card15File, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeList(card18Files);
        dest.writeString(cardNo);
        dest.writeString(cardPrintNo);
        dest.writeString(cityCode);
        dest.writeString(seqNO);
        dest.writeString(card19File);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeInt(tradeAmount);
        dest.writeInt(creditsNum);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeInt(tradeBeforeBalance);
        dest.writeString(tradeCount);
        dest.writeString(keyVersion);
        dest.writeString(alglndMark);
        dest.writeString(PRN);
        dest.writeString(MAC1);
        dest.writeString(MAC2);
        dest.writeString(TAC);
        dest.writeString(divdata);
        dest.writeString(lastTradeInfo);
        dest.writeString(card05File);

        dest.writeString(busiFlowId);

        dest.writeString(random);

        dest.writeInt(tradeStatus);
        dest.writeString(tacFlag);
        dest.writeString(sequenceId);
    }

    public static final Creator<TradeInfo> CREATOR = new Creator<TradeInfo>() {

        @Override
        public TradeInfo[] newArray(int size) {
            return new TradeInfo[size];
        }

        @Override
        public TradeInfo createFromParcel(Parcel source) {
            return new TradeInfo(source);
        }
    };
}
