/*
 * Holds a raw payment result. getResultStatus returns null until parse has run, or when no
 * resultStatus field is present; braces around the value are stripped.
 */
package com.sydatro.plug.utils.pay;

/**
 * 支付结果，格式如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String rawResult;
	private String resultStatus;

	public PayResult(String rawResult) {
		this.rawResult = rawResult;
	}

	public void parse() {
		if (rawResult == null) {
			return;
		}
		for (String param : rawResult.split(";")) {
			if (param.startsWith("resultStatus=")) {
				resultStatus = param.substring("resultStatus=".length()).replace("{", "").replace("}", "");
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
