package com.sydatro.plug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sydatro.plug.BackendRule;
import com.sydatro.plug.R;
import com.sydatro.plug.card.CardChannel;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.stub.card.ShadowTransitIsoDep;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.ui.dialog.BottomLoadingDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Step 3 (CardReadFragment2) opened as TopupResultActivity's "continue top-up" opens it for a paid,
 * not loaded order (EXTRA_PAGE_ID 3, sequence number, amount, card number, status). The load runs to request
 * 1101, whose RequestBuilder stops at AppInfoUtils.getSignatureSha1's hidden certificate type "": the screen then
 * shows that failure's text and the card keeps its balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTransitIsoDep.class)
public class RechargeStep3Test {
    @Rule public BackendRule server = new BackendRule();

    private static GJKTopupActivity step3(String cardNo) {
        Application app = RuntimeEnvironment.getApplication();
        // an installed app is signed (Robolectric's package has no signature)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        // The amount is 5000 hundredths. The card number given here is the one the tapped card
        // must match.
        Intent intent = new Intent().putExtra("com.sollanex.tkb.EXTRA_PAGE_ID", 3)
                .putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", "S1").putExtra("com.sollanex.tkb.EXTRA_TRADE_AMOUNT", 5000)
                .putExtra("com.sollanex.tkb.EXTRA_CARD_NO", cardNo).putExtra("com.sollanex.tkb.EXTRA_TRADESTATUS", 12);
        GJKTopupActivity a = Robolectric.buildActivity(GJKTopupActivity.class, intent).setup().get();
        assertEquals("刷卡充值", text(a, R.id.bar_title));
        assertEquals("请再次刷卡，将公交卡贴近手机NFC感应区", text(a, R.id.tv_dialog_msg));
        return a;
    }

    /**
     * taps the card, then hands the just registered battery receiver the battery state at level % (status:
     * BatteryManager.BATTERY_STATUS_*) as the device's sticky ACTION_BATTERY_CHANGED reaches it, after onInitData
     * (Robolectric would deliver a sticky one inside registerReceiver), and lets the load run
     */
    private static String tap(GJKTopupActivity a, TransitCard card, int level, int status) throws Exception {
        a.onNewIntent(TransitCard.tap(card.tag()));
        // The scale is 100, so the level is a percentage: level 4 means 4%.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // 40 rounds of 50 ms give the load about 2 seconds, with the main looper drained after
        // each round.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(a, R.id.tv_dialog_msg);
    }

    private static String text(GJKTopupActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sameCardLoadStopsAtRequest1101() throws Exception {
        TransitCard card = new TransitCard("0000310012345678", "0000", 1000);
        GJKTopupActivity a = step3(card.cardNo);
        // 1101's header: CertificateFactory.getInstance("") fails, the NullPointerException's text (this JVM's) shows
        assertTrue(tap(a, card, 80, BatteryManager.BATTERY_STATUS_DISCHARGING).contains("CertificateFactory"));
        // The balance is unchanged and the counter is still 0, so no load command reached the
        // card.
        assertEquals(1000, card.balance);
        assertEquals(0, card.counter);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void differentCardChangesNothing() throws Exception {
        TransitCard card = new TransitCard("0000310012345678", "0000", 1000);
        GJKTopupActivity a = step3("0000310087654321");
        // The card number given to step3 differs from the tapped card's, so the load stops before
        // touching the card.
        assertEquals("充值前后卡不一致，请重新贴卡充值。", tap(a, card, 80, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(1000, card.balance);
    }

    @Test
    public void lowBatteryWarnsAndStartsNothing() throws Exception {
        TransitCard other = new TransitCard("0000310087654321", "0000", 1000); // would show the mismatch if read
        GJKTopupActivity a = step3("0000310012345678");
        // The same activity is tapped three times. At 4% while discharging, and at 1% even while
        // charging, the load is refused. At 3% while charging it passes the battery check and
        // reaches the card comparison.
        assertEquals("手机电量不足，请充电后再充值", tap(a, other, 4, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("手机电量过低，请稍后再充值", tap(a, other, 1, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("充值前后卡不一致，请重新贴卡充值。", tap(a, other, 3, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    @Test
    public void cardStatus6f01OpensTheResultPage() {
        GJKTopupActivity a = step3("0000310012345678");
        CardReadFragment2 page = (CardReadFragment2) a.getFragmentManager().findFragmentById(R.id.gjk_topup_pages);
        // a card answering 6F01: CardChannel gives status words in lower case
        page.onResult(null, new CardException("6f01", CardChannel.getErrorMessage("6f01", 1)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TopupResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("S1", next.getStringExtra("com.sollanex.tkb.EXTRA_SEQ_NO"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void timeoutOpensTheResultPageAndTheAnimationLoopEndsWithThePage() throws Exception {
        GJKTopupActivity a = step3("0000310012345678");
        CardReadFragment2 page = (CardReadFragment2) a.getFragmentManager().findFragmentById(R.id.gjk_topup_pages);
        page.onTimeout();
        assertEquals(TopupResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Destroy is called directly, without pause or stop. The 10 seconds of idling then let any
        // animation step still queued run and re-post itself, which the assertion would catch.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Handler loop = ReflectionHelpers.getField(page, "handler");
        assertFalse(loop.hasCallbacks(ReflectionHelpers.getField(page, "startAnimRunnable"))
                || loop.hasCallbacks(ReflectionHelpers.getField(page, "stopAnimRunnable")));
    }

    /**
     * The loading dialog that runs a tap's load (CardReadFragment2.execute): its worker thread ends once the
     * result is in, and after back the same dialog shown again runs its task again.
     */
    @Test
    public void loadingDialogEndsItsWorkerAndRunsAgainAfterBack() throws Exception {
        GJKTopupActivity a = step3("0000310012345678");
        List<Throwable> results = new ArrayList<>();
        // The callback's execute does nothing, so the results come only from the dialog's own
        // executor.
        BottomLoadingDialog dialog = new BottomLoadingDialog(a);
        dialog.setCallback(new BottomLoadingDialog.LoadingCallback() {
            public void execute(BottomLoadingDialog d) {}
            public void onResult(BottomLoadingDialog d, Throwable e) { results.add(e); }
            public void onCancel(BottomLoadingDialog d) {}
        });
        // The executor is read by reflection, so renaming the field breaks this test.
        Field executor = BottomLoadingDialog.class.getDeclaredField("executor");
        executor.setAccessible(true);
        dialog.show();
        awaitResults(results, 1);
        // The worker thread must end once the result is in, not linger after it.
        assertTrue(((ExecutorService) executor.get(dialog)).awaitTermination(5, TimeUnit.SECONDS));

        // Three results in all: the run from the second show must still report after back, and the
        // third show must start another run.
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.show();
        awaitResults(results, 3);
    }

    private static void awaitResults(List<Throwable> results, int count) throws InterruptedException {
        // Waits at most 200 × 20 ms = 4 seconds and stops early once enough results arrive. The
        // exact count is asserted, so an extra result also fails.
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }
}
