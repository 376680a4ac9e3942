/*
 * Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory) and the WeChat app behind it.
 * WeChat counts as installed when the package manager knows com.tencent.mm. Billing stand-in: a pay request is
 * never taken (sendReq answers false, nothing is paid); only a test may say otherwise, through setPaidForTest.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	private static boolean paid;

	/** TEST ONLY: makes a well-formed pay request to the registered app id be taken as paid. */
	public static void setPaidForTest(boolean paidForTest) {
		paid = paidForTest;
	}

	/**
	 * Ignores checkSignature, which in the SDK makes it verify WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean isWXAppInstalled() {
				try {
					return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return id != null && (appId == null || appId.equals(id));
			}

			@Override
			public boolean sendReq(PayReq req) {
				return paid && registered != null && req != null && registered.equals(req.appId) && req.checkArgs();
			}
		};
	}
}
