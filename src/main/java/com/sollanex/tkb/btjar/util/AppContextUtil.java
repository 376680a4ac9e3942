/*
 * Stores one static Context. setContext must run before getContext, which throws
 * NullPointerException while the context is null.
 */
package com.sollanex.tkb.btjar.util;

import android.content.Context;

public class AppContextUtil {
    private static Context context;

    public static void setContext(Context context) {
        AppContextUtil.context = context;
    }

    public static Context getContext() {
        if (AppContextUtil.context == null) {
            throw new NullPointerException("the context is null,please init AppContextUtil in Application first.");
        }
        return context;
    }
}
