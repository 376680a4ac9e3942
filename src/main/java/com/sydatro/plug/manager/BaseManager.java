/*
 * Keeps an Activity for building requests and submits a payment for a given sequence number.
 */
package com.sydatro.plug.manager;

import android.app.Activity;

import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.nio.RequestBuilder;

public abstract class BaseManager {
    Activity activity;
    public BaseManager(Activity activity) {
        this.activity = activity;
    }

    public void submitPayment(String seqNo,
                              int totalAmount,
                              int goodsId,
                              int busiCode
    ) throws NetworkException {
        RequestBuilder submit = new RequestBuilder(activity,
                1004);
        // The sequence number goes in a header, while the amount, goods id and business code go in
        // the data section; the reply is discarded.
        submit.putHeader("SEQ_NO",seqNo);
        submit.putData("txmamt",totalAmount);
        submit.putData("GOODS_ID",goodsId);
        submit.putData("BUSI_CODE",busiCode);
        submit.send();
    }
}
