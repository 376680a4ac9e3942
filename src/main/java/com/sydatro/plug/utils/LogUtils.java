package com.sydatro.plug.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {
    public static boolean debugEnabled = false;
    
    public static void debug(String tag, String vlaue){
        if(CommonUtils.isDebug()){
            Log.d(tag, "====debug====>>> " + vlaue);
        }
    }
    public static void info(String tag, String vlaue){
        if(CommonUtils.isDebug()){
            Log.i(tag, "====info====>>> " + vlaue);
        }
    }
    
    public static void error(String tag, String vlaue){
        if(CommonUtils.isDebug()){
            Log.e(tag, "====error====>>> " + vlaue);
        }
    }
    
    public static void info(String vlaue){
        if(CommonUtils.isDebug()){
            Log.i("", "====info====>>> " + vlaue);
        }
    }
    
    public static void error(String vlaue){
        if(CommonUtils.isDebug()){
            Log.e("", "====error====>>> " + vlaue);
        }
    }
    
}
