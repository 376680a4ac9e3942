package com.sydatro.plug.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import com.sydatro.plug.BackendRule;
import com.sydatro.plug.model.Card15File;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.utils.HexUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The managers' requests against the backend stand-in. RequestBuilder signs every header with
 * AppInfoUtils.getSignatureSha1, whose certificate type is a hidden "" string: the factory stays null
 * and the request ends there, before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
	/**
	 * A fresh backend per test, with the app's host and port set to it.
	 */
	@Rule public BackendRule server = new BackendRule();

	@Test
	public void createOrderEndsAtHiddenCertificateType() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// an installed app is signed (Robolectric's package has no signature)
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
				new Signature[] {new Signature("3082")};
		TradeInfo t = new TradeInfo();
		t.card15File = new Card15File(HexUtils.hexStringToBytes(
				"0431225300000001010200000000000012345678202001012030123101029000"));
		try {
			new GjkczManager(a, null).createOrder(OrderManager.BusiCode.GJKCZ, 1000, "2253",
					"2253000000001234", "0", t);
			fail();
		} catch (NullPointerException e) {
			// The top frame must be getSignatureSha1, pinning the failure to signing and not to an
			// earlier step.
			assertEquals("getSignatureSha1", e.getStackTrace()[0].getMethodName());
		}
		// The backend recorded no order.
		assertTrue(server.backend.orders().isEmpty());
	}
}
