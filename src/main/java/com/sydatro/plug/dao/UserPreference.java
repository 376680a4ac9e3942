/*
 * Stores login, city, upload-path and first-login values in Android SharedPreferences, along with
 * generic typed save and get helpers. Instances normally use the "TKB_PLUG" file, but the
 * two-argument constructor can switch to the "firstLogin" file instead. getInstance lazily keeps
 * one shared instance. Every write uses commit, which writes synchronously, and every getter
 * supplies a default when the key is absent.
 */
package com.sydatro.plug.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Each instance keeps the SharedPreferences file its constructor opened.
 */
@SuppressLint("WorldReadableFiles")
public class UserPreference {
    private SharedPreferences mPref;
    private static String CONFIG = "config";
    public static final String KEY_FINDBLETYPE = "KEY_FINDBLETYPE";
    public static final String KEY_USERNAME = "KEY_USERNAME";
    public static final String KEY_UID = "KEY_UID";
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String KEY_BOUND_BLEDEV = "KEY_BOUND_BLEDEV";
    public static final String KEY_MODEL = "Model";
    private static UserPreference userPreference = null;

    @SuppressWarnings("deprecation")
    public UserPreference(Context context) {
        mPref = context.getSharedPreferences("TKB_PLUG", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation: the context from the first call is used, and later contexts are
     * ignored.
     */
    public static UserPreference getInstance(Context context) {
        if (userPreference == null) {
            synchronized (UserPreference.class) {
                if (userPreference == null) {
                    userPreference = new UserPreference(context);
                }
            }
        }
        return userPreference;
    }

    @SuppressWarnings("deprecation")
    public UserPreference(Context context, boolean isFirstLogin) {
        // Opens "TKB_PLUG" through this(context) first and replaces mPref when isFirstLogin is
        // true, so such an instance never reads or writes the main file.
        this(context);
        if (isFirstLogin) {
            mPref = context.getSharedPreferences("firstLogin", Context.MODE_PRIVATE);
        }
    }

    /**
     * Stores the value under KEY_USERNAME, not KEY_UID, so getUid and isLogin read the same entry
     * this method writes.
     */
    public void setUid(String uid) {
        mPref.edit().putString(KEY_USERNAME, uid).commit();
    }

    public String getUid() {
        return mPref.getString(KEY_USERNAME, "");
    }

    public void setUuid(String uuid) {
        mPref.edit().putString(KEY_UID, uuid).commit();
    }

    public String getUuid() {
        return mPref.getString(KEY_UID, "");
    }

    public void setLoginId(String id) {
        mPref.edit().putString(LOGIN_ID, id).commit();
    }

    public String getLoginId() {
        return mPref.getString(LOGIN_ID, "");
    }

    /**
     * True once setUid has stored a non-empty value; after delete, or after an empty uid is
     * stored, it is false.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(getUid());
    }

    /**
     * Clears every key in this instance's file, including the city values, the image path and the
     * first-login flag.
     */
    public void delete() {
        mPref.edit().clear().commit();
    }

    public void setTQ(String result) {
        mPref.edit().putString("qxinfo", result).commit();
    }

    public String getTQ() {
        return mPref.getString("qxinfo", "");
    }


    /**
     * 保存选择的城市
     *
     * @param cityname
     */
    public void setcityInfo(String cityname) {
        mPref.edit().putString("cityinfo", cityname).commit();
    }

    /**
     * @return 选择的城市
     */
    public String getcityName() {
        return mPref.getString("cityinfo", "");
    }

    public void clearcityName() {
        mPref.edit().remove("cityinfo").commit();
    }

    /**
     * 保存定位的城市
     */
    public void setLocationcity(String cityname) {
        mPref.edit().putString("locationcityinfo", cityname).commit();
    }

    /**
     * 定位的城市
     */
    public String getLocationcity() {
        return mPref.getString("locationcityinfo", "");
    }

    /**
     * 保存选择的城市code
     */
    public void setcityCode(String citycode) {
        mPref.edit().putString("citycode", citycode).commit();
    }

    /**
     * 选择的城市的code
     */
    public String getcityCode() {
        return mPref.getString("citycode", "");
    }

    public void clearcityCode() {
        mPref.edit().remove("citycode").commit();
    }

    // 照片上传路径
    public void setsaveImageUrl(String result) {
        mPref.edit().putString("SAVEIMAGEURL", result).commit();
    }

    /**
     * 照片上传路径
     */
    public String getsaveImageUrl() {
        return mPref.getString("SAVEIMAGEURL", "");
    }

    public void clearImageUrl() {
        mPref.edit().remove("SAVEIMAGEURL").commit();
    }

    /**
     * 记录是否是第一次登陆
     *
     * @param context
     */
    public void setIsFirst(Context context) {
        // The context argument is not used; this always stores false in mPref.
        mPref.edit().putBoolean("isFirst", false).commit();
    }

    /**
     * 获取是否是第一次登陆
     */
    public boolean getIsFirst() {
        // Defaults to true, so it reports a first login until setIsFirst has run, and again after
        // clearFirstLogin or delete.
        return mPref.getBoolean("isFirst", true);
    }

    /**
     * 清除第一次登陆标识
     */
    public void clearFirstLogin() {
        mPref.edit().remove("isFirst").commit();
    }

    /**
     * 保存String类型的数据
     */
    public void saveStringData(String key, String value) {
        mPref.edit().putString(key, value).commit();
    }

    /**
     * @return 获取String类型的数据
     */
    public String getStringData(String key, String value) {
        // The second argument is the default returned when the key is missing; the other typed
        // getters below work the same way.
        return mPref.getString(key, value);
    }

    /**
     * 清除选择的城市
     */
    public void clearSelectCity() {
        // Removes "select_cityName", a key that can only be written here through saveStringData.
        // It does not touch the cityinfo entry that clearcityName removes.
        mPref.edit().remove("select_cityName").commit();
    }

    /**
     * 保存Int类型的数据
     */
    public void saveIntData(String key, int value) {
        mPref.edit().putInt(key, value).commit();
    }

    /**
     * @return 获取Int类型的数据
     */
    public int getIntData(String key, int value) {
        return mPref.getInt(key, value);
    }

    /**
     * 保存Boolean类型的数据
     */
    public void saveBooleanData(String key, boolean value) {
        mPref.edit().putBoolean(key, value).commit();
    }

    /**
     * @return 获取Boolean类型的数据
     */
    public boolean getBooleanData(String key, boolean value) {
        return mPref.getBoolean(key, value);
    }

    /**
     * 保存Long数据
     */
    public void saveLongData(String key, long value) {
        mPref.edit().putLong(key, value).commit();
    }

    /**
     * @return 获取保存的Long数据
     */
    public long getLongData(String key, long value) {
        return mPref.getLong(key, value);
    }
}
