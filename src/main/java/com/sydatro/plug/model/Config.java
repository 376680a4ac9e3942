/*
 * Plain settings holder with public fields and matching accessors. Nothing here loads or checks
 * the values, so the lists stay null and the numbers zero until they are set.
 */
package com.sydatro.plug.model;

import java.util.List;

public class Config {
	
	public boolean isTest;  //是否测试模式
	
	public String IP; // ip地址
	public int port; // 端口号
	public int pushPort; // 端口号
	public boolean savaLogToSDCard; // 是否保存日志
	/**
	 * logServer has no getter or setter and is reached through the public field.
	 */
	public String logServer; // 日志上传服务器地址
	public List<ConfigObject> cardNames; // 名字规则
	public List<ConfigObject> cardPins; // 验证码规则
	public List<ConfigObject> posIDs; // UID列表

	/**
	 * The three notify URLs are stored and returned as given, with no format enforced.
	 */
	public String ZFBnotify_url; // 银行ID 交易码 URL
	public String BFBnotify_url; // 银行ID 交易码 URL
	public String WXnotify_url; // 银行ID 交易码 URL


	public boolean isTest() {
		return isTest;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}

	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		IP = iP;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public int getPushPort() {
		return pushPort;
	}

	public void setPushPort(int pushPort) {
		this.pushPort = pushPort;
	}

	public boolean isSavaLogToSDCard() {
		return savaLogToSDCard;
	}
	public void setSavaLogToSDCard(boolean savaLogToSDCard) {
		this.savaLogToSDCard = savaLogToSDCard;
	}
	public List<ConfigObject> getCardNames() {
		return cardNames;
	}
	public void setCardNames(List<ConfigObject> cardNames) {
		this.cardNames = cardNames;
	}
	public List<ConfigObject> getCardPins() {
		return cardPins;
	}
	public void setCardPins(List<ConfigObject> cardPins) {
		this.cardPins = cardPins;
	}
	public List<ConfigObject> getPosIDs() {
		return posIDs;
	}
	/**
	 * Like the other list setters, keeps the caller's list itself rather than a copy, so later
	 * changes by the caller show through.
	 */
	public void setPosIDs(List<ConfigObject> uids) {
		this.posIDs = uids;
	}

	public String getZFBnotify_url() {
		return ZFBnotify_url;
	}

	public void setZFBnotify_url(String ZFBnotify_url) {
		this.ZFBnotify_url = ZFBnotify_url;
	}

	public String getBFBnotify_url() {
		return BFBnotify_url;
	}

	public void setBFBnotify_url(String BFBnotify_url) {
		this.BFBnotify_url = BFBnotify_url;
	}

	public String getWXnotify_url() {
		return WXnotify_url;
	}

	public void setWXnotify_url(String WXnotify_url) {
		this.WXnotify_url = WXnotify_url;
	}



	@Override
	public String toString() {
		// Prints only IP, port, the log flag and the three lists; isTest, pushPort, logServer and
		// the notify URLs are left out.
		return "Config [IP=" + IP + ", port=" + port + ", savaLogToSDCard="
				+ savaLogToSDCard + ", cardNames=" + cardNames + ", cardPins="
				+ cardPins + ", posIDs=" + posIDs + "]";
	}

}
