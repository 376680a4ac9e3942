/*
 * Sets up process-wide state when the application starts. It registers this application as the
 * shared context and reads config.json through CommonUtils. It parses that file with Gson into the
 * static config, and when the config is a test config with complete endpoints, it overwrites the
 * default server host, ports and log server address. Last, it installs the crash handler. The
 * public static fields hold settings and session values for the whole process, so they go back to
 * their initial values whenever the process is recreated.
 */
package com.sydatro.plug.ui.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.sollanex.tkb.btjar.util.AppContextUtil;
import com.sydatro.plug.exception.CrashHandler;
import com.sydatro.plug.model.Config;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.utils.CommonUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TkbApplication extends Application {
    public static int mode = 0;
    
    public static int sessionState = 1;
    
    public static String userId = "";
    
    /**
     * test server
     */
    public static String serverHost = "";
    /**
     * These port defaults stay in effect unless onCreate finds a test config with positive port
     * and push port.
     */
    public static int serverPort = 10003;
    
    public static int pushPort = 9001;    
    
    public static String logServer = ""; // 日志上传服务器地址（config.json的logServer）
    
    public static Config config;
    
    /**
     * 是否是调试模式
     */
    public static boolean debugMode = false;
    
    public static String token = "";
    
    public static String accountNo = "";

    public static int lastErrorCode = -1;
    
    public static int lastStatus = -1;
    
    public static int counter = 0;
    
    public static Double balance = 0D;
    
    public static Double amount = 0D;
    
    public static Intent launchIntent;
    
    /**
     * 交易信息
     */
    public static Map<String,TradeInfo> tradeInfos;
    
    private List<Activity> activities = new LinkedList<Activity>();

    @Override
    public void onCreate() {
	super.onCreate();
	//保存全局context
	AppContextUtil.setContext(this);
	// ToastUtils.showCustom builds its Toast from CommonUtils.context, so this assignment must
	// happen before any custom toast is shown.
	CommonUtils.context = this;
	//文字转化工具类
	Gson gson = new Gson();
	//读取配置配置信息
	String content = CommonUtils.readFile(this, "config.json");
	// A missing or whitespace-only file skips parsing and leaves config null.
	if (content != null && content.trim().length() > 0) {
	    //转化为类对象
	    config = gson.fromJson(content, Config.class);
	    // All five conditions must hold. A config that is not marked as test is still stored in
	    // config, but the defaults above stay in effect. logServer is copied as-is, with no check
	    // of its own.
	    if (config != null && config.isTest && config.IP != null && config.port > 0 && config.pushPort>0) {
	        serverHost = config.IP;
	        serverPort = config.port;
		pushPort = config.pushPort;
		logServer = config.logServer;
	    }
	}
	//初始化异常捕捉
	CrashHandler crashHandler = CrashHandler.getInstance();
	// The crash handler is installed after the config is read, so exceptions thrown while reading
	// or parsing the config above happen before it exists.
	crashHandler.init(getApplicationContext());
   }

}
