/*
 * Wraps android.util.Log. Each message is prefixed with a level marker and written only when
 * CommonUtils.isDebug() returns true. The one-argument overloads log under an empty tag.
 */
package com.sydatro.plug.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {
    public static boolean debugEnabled = false;
    
    public static void debug(String tag, String value){
        if(CommonUtils.isDebug()){
            Log.d(tag, "====debug====>>> " + value);
        }
    }
    public static void info(String tag, String value){
        if(CommonUtils.isDebug()){
            Log.i(tag, "====info====>>> " + value);
        }
    }
    
    public static void error(String tag, String value){
        if(CommonUtils.isDebug()){
            Log.e(tag, "====error====>>> " + value);
        }
    }
    
    public static void info(String value){
        if(CommonUtils.isDebug()){
            Log.i("", "====info====>>> " + value);
        }
    }
    
    public static void error(String value){
        if(CommonUtils.isDebug()){
            Log.e("", "====error====>>> " + value);
        }
    }
    
}
