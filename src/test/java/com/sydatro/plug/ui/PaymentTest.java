/*
 * Tests the top-up activity's step 1 confirm and its payment page, with a BackendRule server and
 * ShadowTransitIsoDep registered as a Robolectric shadow for card taps. sign gives the app's
 * package one signature. idle lets background work run by sleeping and then draining the main
 * looper. hiddenStringStop works out the expected toast by calling getSignatureSha1 directly.
 * step1 taps a card and ticks the agreement box. payPage opens page 2 from extras holding a
 * TradeInfo, a one-entry bank list, a countdown and a bonus flag. Tests assert on toasts, the
 * title, the countdown, the list's state and whether the server received any order.
 */
package com.sydatro.plug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatro.plug.BackendRule;
import com.sydatro.plug.R;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.stub.card.ShadowTransitIsoDep;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.utils.AppInfoUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Confirm on step 1 (order 1500) and the payment page (step 2). Every request ends in
 * RequestBuilder at AppInfoUtils.getSignatureSha1's hidden certificate type "" (a NullPointerException
 * before anything is sent): the tests assert what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTransitIsoDep.class)
public class PaymentTest {
    /**
     * Each test gets its own backend; orders() shows whether any order request reached it.
     */
    @Rule public BackendRule server = new BackendRule();

    /** an installed app is signed (Robolectric's package has no signature) */
    static void sign() {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info the shadow package manager hands out, so later signature
        // lookups see one signature instead of none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
    }

    static void idle(int ms) throws InterruptedException {
        // ms / 50 rounds down: idle(2000) runs 40 rounds and idle(1000) runs 20. Each sleep lets
        // worker threads progress, and idle then runs what they posted to the main thread.
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** what the user is shown where a request stops: the message of getSignatureSha1's NullPointerException */
    static String hiddenStringStop() {
        try {
            // Calls the method a request calls, so the expected toast is this JVM's own
            // NullPointerException message rather than a fixed string.
            AppInfoUtils.getSignatureSha1(RuntimeEnvironment.getApplication());
        } catch (NullPointerException e) {
            return e.getMessage();
        }
        // Reached only when no NullPointerException is thrown, so the test fails instead of
        // comparing against a message that no longer appears.
        throw new AssertionError("the certificate type is no longer hidden");
    }

    /** step 1 with a card read, as TopupReadCardTest reaches it, and the agreement ticked */
    private static GJKTopupActivity step1() throws Exception {
        sign();
        Intent intent = new Intent().putExtra("com.sollanex.tkb.EXTRA_OPERATE_AGAIN", true);
        ActivityController<GJKTopupActivity> c = Robolectric.buildActivity(GJKTopupActivity.class, intent).setup();
        // newIntent hands the tap to the running activity, as for an NFC discovery; the card has
        // number 0000310012345678, city code 0000 and balance 12345.
        c.newIntent(TransitCard.tap(new TransitCard("0000310012345678", "0000", 12345).tag()));
        idle(2000);
        ((CheckBox) c.get().findViewById(R.id.see_text)).setChecked(true);
        // Clearing toasts after the read means shownToastCount later counts only the confirm's
        // toasts.
        ShadowToast.reset();
        return c.get();
    }

    @Test
    public void confirmEndsAtHiddenCertificateTypeAndStaysOnStep1() throws Exception {
        GJKTopupActivity a = step1();
        a.findViewById(R.id.confirm_gjk_two).performClick();
        idle(1000);
        // Exactly one toast: the failure is reported once, and nothing else is toasted on the way.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(hiddenStringStop(), ShadowToast.getTextOfLatestToast());
        assertEquals("选择充值金额", text(a, R.id.bar_title));
        assertTrue(a.findViewById(R.id.confirm_gjk_two).isEnabled());
        // No order reached the server, because the request stops before anything is sent.
        assertTrue(server.backend.orders().isEmpty());
    }

    @Test
    public void confirmWithoutNetworkToasts() throws Exception {
        GJKTopupActivity a = step1();
        // With no active network the connectivity check fails at once, so this test needs no idle
        // before reading the toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.confirm_gjk_two).performClick();
        assertEquals("连接网络失败，请检查您的网络是否已经连接！", ShadowToast.getTextOfLatestToast());
        assertEquals("选择充值金额", text(a, R.id.bar_title));
    }

    /** GJKTopupActivity page 2 as TopupResultActivity's "continue to payment" (WAIT) opens it */
    static ActivityController<GJKTopupActivity> payPage(String goods, String bonusUse, String countDown) {
        sign();
        TradeInfo t = new TradeInfo();
        t.seqNO = "20240101000001";
        // 10000 is displayed as "100.0元", i.e. 10000 / 100 = 100.0, on both the amount and the
        // amount payable.
        t.tradeAmount = 10000;
        t.cardNo = "0000310012345678";
        t.name = "公交卡充值";
        t.cityCode = "0000";
        t.tradeStatus = 14;
        // Page id 2 opens the payment page directly. bankLists is a JSON array with one entry,
        // which fills the bank list with one row.
        Intent i = new Intent().putExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 2)
                .putExtra("bankLists", "[{\"PLUG_IN_ID\":\"1006\",\"PLUG_IN_NAME\":\"微信支付\"}]")
                .putExtra("com.sollanex.tkb.EXTRA_DATA", t)
                .putExtra("com.sollanex.tkb.EXTRA_COUNT_DOWN", countDown)
                .putExtra("com.sollanex.tkb.EXTRA_BONUS_USE", bonusUse)
                .putExtra("goods", goods);
        return Robolectric.buildActivity(GJKTopupActivity.class, i).setup();
    }

    @Test
    public void payPageShowsOrderAndCountsDownToResult() {
        // Arguments: no goods, bonus use "1", and a countdown of "3" seconds.
        ActivityController<GJKTopupActivity> c = payPage("[]", "1", "3");
        GJKTopupActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确认支付", text(a, R.id.bar_title));
        assertEquals("充值金额：100.0元", text(a, R.id.amount));
        assertEquals("卡号：0000310012345678", text(a, R.id.cardno));
        assertEquals("公交卡充值", text(a, R.id.name));
        assertEquals("您未使用红包!", text(a, R.id.red_packet_select_txt));
        assertEquals("应付金额:100.0元", text(a, R.id.virtual_amount));
        ListView banks = a.findViewById(R.id.bank_list);
        assertEquals(1, banks.getAdapter().getCount());
        assertEquals("微信支付", ((TextView) banks.getAdapter().getView(0, null, banks).findViewById(R.id.text)).getText());
        // The 3 seconds are shown as hours:minutes:seconds.
        assertEquals("00:00:03", text(a, R.id.count_down));
        // l() (pause) stops the countdown, k() (resume) goes on with it
        c.pause();
        // Five seconds pass while paused and the display does not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:00:03", text(a, R.id.count_down));
        c.resume();
        // After resume two ticks go by: 3 becomes 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:01", text(a, R.id.count_down));
        assertFalse(a.isFinishing());
        // The last tick reaches zero, finishes the activity and starts the result activity with
        // the order's sequence number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TopupResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20240101000001", next.getStringExtra("com.sollanex.tkb.EXTRA_SEQ_NO"));
        // the countdown ends with the page
        PayTopupFragment page = (PayTopupFragment) a.getFragmentManager().findFragmentById(R.id.gjk_topup_pages);
        // The page is taken down through the controller; its handler must then hold no pending
        // countDownTask.
        c.pause().stop().destroy();
        assertFalse(((Handler) ReflectionHelpers.getField(page, "handler")).hasCallbacks(ReflectionHelpers.getField(page, "countDownTask")));
    }

    @Test
    public void wechatNeedsTheAppThenEndsAtHiddenCertificateType() throws Exception {
        GJKTopupActivity a = payPage("[]", "1", "900").get();
        ListView banks = a.findViewById(R.id.bank_list);
        // Clicks the single bank row, with a real row view from the adapter.
        banks.performItemClick(banks.getAdapter().getView(0, null, banks), 0, 0);
        assertEquals("您未安装微信，无法使用微信支付!", ShadowToast.getTextOfLatestToast());
        // The list stays enabled after the toast.
        assertTrue(banks.isEnabled()); // to choose again
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // installPackage makes the package manager report the app as installed, so the second
        // click gets past the check and reaches the request.
        shadowOf(a.getPackageManager()).installPackage(wx);
        banks.performItemClick(banks.getAdapter().getView(0, null, banks), 0, 0);
        idle(1000);
        // Past the check, the payment request fails with the same message as confirm. The page
        // stays, and no order is sent.
        assertEquals(hiddenStringStop(), ShadowToast.getTextOfLatestToast());
        assertEquals("确认支付", text(a, R.id.bar_title));
        assertTrue(server.backend.orders().isEmpty());
        assertTrue(banks.isEnabled());
    }
}
