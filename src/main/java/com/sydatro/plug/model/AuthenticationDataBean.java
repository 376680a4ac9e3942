/*
 * Turns a JSON text into ten typed fields, one per upper-case key, which callers then read or
 * replace through getters and setters. The constructor is the only parser. Any key absent from the
 * JSON leaves its field null, so callers must null-check the Integer fields before unboxing them.
 * toString prints the fields for logging, and which fields it prints depends on REQ_CODE.
 */
package com.sydatro.plug.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationDataBean {
    /**
     * Integer rather than int, so a missing key stays null instead of 0; toString checks it
     * against 10003.
     */
    private Integer REQ_CODE;
    private Integer VERSIONCODE;
    private Integer ISUPDATE;
    private String URL;
    private String CHECK_CODE;
    private String MERCHANTS_ID;
    private String USER_PHONE;
    private String ORDER_NUM;
    private String PACKAGENAME;
    private String UID;


    /**
     * Fills the fields in one pass. A JSONException, from text that is not a JSON object or from
     * getInt on a value that is not a number, is printed and swallowed. The object is still built:
     * fields set before the failure keep their values and the rest stay null.
     */
    public AuthenticationDataBean(String data) {

        try {
            JSONObject dataObj = new JSONObject(data);


            // Each has() guard skips a missing key instead of letting the getter throw and abandon
            // every key after it.
            if (dataObj.has("REQ_CODE")) {
                REQ_CODE = dataObj.getInt("REQ_CODE");
            }

            if (dataObj.has("VERSIONCODE")) {
                VERSIONCODE = dataObj.getInt("VERSIONCODE");
            }


            if (dataObj.has("ISUPDATE")) {
                ISUPDATE = dataObj.getInt("ISUPDATE");
            }

            if (dataObj.has("URL")) {
                URL = dataObj.getString("URL");
            }

            if (dataObj.has("MERCHANTS_ID")) {
                MERCHANTS_ID = dataObj.getString("MERCHANTS_ID");
            }


            if (dataObj.has("USER_PHONE")) {
                USER_PHONE = dataObj.getString("USER_PHONE");
            }

            if (dataObj.has("CHECK_CODE")) {
                CHECK_CODE = dataObj.getString("CHECK_CODE");
            }

            if (dataObj.has("ORDER_NUM")) {
                ORDER_NUM = dataObj.getString("ORDER_NUM");
            }

            if (dataObj.has("PACKAGENAME")) {
                PACKAGENAME = dataObj.getString("PACKAGENAME");
            }

            if (dataObj.has("UID")) {
                UID = dataObj.getString("UID");
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public Integer getREQ_CODE() {
        return REQ_CODE;
    }

    public void setREQ_CODE(Integer REQ_CODE) {
        this.REQ_CODE = REQ_CODE;
    }

    public Integer getVERSIONCODE() {
        return VERSIONCODE;
    }

    public void setVERSIONCODE(Integer VERSIONCODE) {
        this.VERSIONCODE = VERSIONCODE;
    }

    public Integer getISUPDATE() {
        return ISUPDATE;
    }

    public void setISUPDATE(Integer ISUPDATE) {
        this.ISUPDATE = ISUPDATE;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getCHECK_CODE() {
        return CHECK_CODE;
    }

    public void setCHECK_CODE(String CHECK_CODE) {
        this.CHECK_CODE = CHECK_CODE;
    }

    public String getMERCHANTS_ID() {
        return MERCHANTS_ID;
    }

    public void setMERCHANTS_ID(String MERCHANTS_ID) {
        this.MERCHANTS_ID = MERCHANTS_ID;
    }

    public String getUSER_PHONE() {
        return USER_PHONE;
    }

    public void setUSER_PHONE(String USER_PHONE) {
        this.USER_PHONE = USER_PHONE;
    }

    public String getORDER_NUM() {
        return ORDER_NUM;
    }

    public void setORDER_NUM(String ORDER_NUM) {
        this.ORDER_NUM = ORDER_NUM;
    }

    public String getPACKAGENAME() {
        return PACKAGENAME;
    }

    public void setPACKAGENAME(String PACKAGENAME) {
        this.PACKAGENAME = PACKAGENAME;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    @Override
    public String toString() {

        // The null test must come first, because REQ_CODE == 10003 unboxes the Integer and would
        // throw on null. With REQ_CODE 10003 the text includes ORDER_NUM; any other value, or
        // null, takes the else branch, which leaves it out. Neither branch prints CHECK_CODE.
        if (REQ_CODE != null && REQ_CODE == 10003){

            return "AuthenticationDataBean{" +
                    "REQ_CODE=" + REQ_CODE +
                    ", VERSIONCODE=" + VERSIONCODE +
                    ", ISUPDATE=" + ISUPDATE +
                    ", URL='" + URL + '\'' +
                    ", MERCHANTS_ID='" + MERCHANTS_ID + '\'' +
                    ", USER_PHONE='" + USER_PHONE + '\'' +
                    ", ORDER_NUM='" + ORDER_NUM + '\'' +
                    ", PACKAGENAME='" + PACKAGENAME + '\'' +
                    ", UID='" + UID + '\'' +
                    '}';
        }else {
            return "AuthenticationDataBean{" +
                    "REQ_CODE=" + REQ_CODE +
                    ", VERSIONCODE=" + VERSIONCODE +
                    ", ISUPDATE=" + ISUPDATE +
                    ", URL='" + URL + '\'' +
                    ", MERCHANTS_ID='" + MERCHANTS_ID + '\'' +
                    ", USER_PHONE='" + USER_PHONE + '\'' +
                    ", PACKAGENAME='" + PACKAGENAME + '\'' +
                    ", UID='" + UID + '\'' +
                    '}';
        }

    }
}
