/*
 * Takes GJKTopupActivity from step 0 to step 1 with cards simulated through the
 * ShadowTransitIsoDep shadow. startAndTap gives the package a signature, starts the screen with
 * the operate-again extra, delivers the tag as a new intent and then waits for step 1's background
 * request. The tests then read card number, balance, the amount grid and the confirm button.
 * Amounts and the card name can come from UserPreference entries keyed by the card's second
 * TransitCard argument ("0000"), which the cached-amounts test seeds before tapping.
 */
package com.sydatro.plug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sydatro.plug.BackendRule;
import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.stub.card.ShadowTransitIsoDep;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.ui.adapter.FragmentListPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * GJKTopupActivity step 0 (tap the card) to step 1 (card and amounts). Request 4446 ends in
 * RequestBuilder at AppInfoUtils.getSignatureSha1's hidden certificate type "", so the grid shows the
 * default amounts (the code's error path) unless amounts were cached for the card's city.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTransitIsoDep.class)
public class TopupReadCardTest {
    @Rule public BackendRule server = new BackendRule();

    /** starts it as StartActivity does for REQ_CODE 10003 and taps the tag */
    private static GJKTopupActivity startAndTap(android.nfc.Tag tag) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // an installed app is signed (Robolectric's package has no signature)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        Intent intent = new Intent().putExtra("com.sollanex.tkb.EXTRA_OPERATE_AGAIN", true);
        // setup runs the full start, so step 0 is shown before the tag arrives.
        ActivityController<GJKTopupActivity> c = Robolectric.buildActivity(GJKTopupActivity.class, intent).setup();
        assertEquals("刷卡读卡", text(c.get(), R.id.bar_title));
        // The tag arrives the way a tap reaches a running screen, through onNewIntent.
        c.newIntent(TransitCard.tap(tag));
        // lets step 1's background request answer
        for (int i = 0; i < 40; i++) {
            // Real threads need wall time, so the loop sleeps 40 x 50 ms = 2 s in all and idles
            // the main looper each pass to run whatever they post.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return c.get();
    }

    private static String text(GJKTopupActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String amounts(ListAdapter grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell is built fresh with no view to reuse and no parent, so its checked state
            // comes only from the adapter.
            CheckedTextView item = (CheckedTextView) grid.getView(i, null, null).findViewById(R.id.text);
            // A checked cell gets "*", so "100*" means 100 is the amount chosen.
            sb.append(item.getText()).append(item.isChecked() ? "* " : " ");
        }
        return sb.toString().trim();
    }

    @Test
    public void tappedCardShowsNumberBalanceAndAmounts() throws Exception {
        // The third argument is the balance in fen: 12345 fen is shown as 123.45 yuan.
        GJKTopupActivity a = startAndTap(new TransitCard("0000310012345678", "0000", 12345).tag());
        assertEquals("选择充值金额", text(a, R.id.bar_title));
        assertEquals("卡号：0000310012345678", text(a, R.id.cardno));
        assertEquals("余额：123.45元", text(a, R.id.balance));
        // Six default amounts with 100 preselected, which is what the grid holds when no amounts
        // are cached.
        assertEquals("50 100* 150 200 250 300", amounts(((GridView) a.findViewById(R.id.amounts)).getAdapter()));
        Button confirm = a.findViewById(R.id.confirm_gjk_two);
        // Confirm stays disabled until the see_text checkbox is ticked.
        assertFalse(confirm.isEnabled());
        ((CheckBox) a.findViewById(R.id.see_text)).setChecked(true);
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void tagWithoutIsoDepShowsErrorAndNoAmounts() throws Exception {
        // A tag that has no IsoDep cannot be read as this card type.
        GJKTopupActivity a = startAndTap(TransitCard.tagWithoutIsoDep());
        assertEquals("选择充值金额", text(a, R.id.bar_title));
        assertEquals("暂不支持该类卡", text(a, R.id.name));
        assertEquals(View.GONE, a.findViewById(R.id.cardno).getVisibility());
        // No adapter is set, so the grid has nothing to choose.
        assertNull(((GridView) a.findViewById(R.id.amounts)).getAdapter());
        assertFalse(a.findViewById(R.id.confirm_gjk_two).isEnabled());
    }

    @Test
    public void cardLostBeforeReadGoesBackToStep0() throws Exception {
        TransitCard card = new TransitCard("0000310012345678", "0000", 100);
        // The card is marked removed, so the read fails after the tap.
        card.removed = true;
        GJKTopupActivity a = startAndTap(card.tag());
        assertEquals("刷卡读卡", text(a, R.id.bar_title));
        // The parent of the name view holds step 1; it is hidden again along with the step 0
        // title.
        assertEquals(View.GONE, ((View) a.findViewById(R.id.name).getParent()).getVisibility()); // step 1 hidden again
    }

    @Test
    public void amountsCachedForTheCardsCityAreUsed() throws Exception {
        UserPreference prefs = new UserPreference(RuntimeEnvironment.getApplication());
        // With GJKStatus already true, confirm is enabled without ticking the checkbox.
        prefs.saveBooleanData("GJKStatus", true); // agreement accepted before
        prefs.saveStringData("GJKAmounts0000", "{\"GJK_AMOUNT_0000\":[{\"PAY_MONEY\":\"30\"},{\"PAY_MONEY\":\"100\"},{\"PAY_MONEY\":\"19.99\"}]}");
        // An entry for another city must not leak in: its 20 does not show.
        prefs.saveStringData("GJKAmounts2420", "{\"GJK_AMOUNT_2420\":[{\"PAY_MONEY\":\"20\"}]}");
        prefs.saveStringData("GJKname0000", "测试卡");
        GJKTopupActivity a = startAndTap(new TransitCard("0000310012345678", "0000", 0).tag());
        // The cached list is shown in its own order with 100 preselected; "19.99" keeps its
        // decimals.
        assertEquals("30 100* 19.99", amounts(((GridView) a.findViewById(R.id.amounts)).getAdapter()));
        assertEquals("测试卡", text(a, R.id.name));
        assertTrue(a.findViewById(R.id.confirm_gjk_two).isEnabled());
        GridView grid = a.findViewById(R.id.amounts);
        // Picking position 2 chooses 19.99 yuan.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        a.findViewById(R.id.confirm_gjk_two).performClick();
        FragmentListPagerAdapter<?> pages = ReflectionHelpers.getField(a, "pagerAdapter");
        // 19.99 yuan becomes 1999 fen, read from tradeAmount on the object that pages.a(1)
        // returns.
        assertEquals(1999, (int) ReflectionHelpers.getField(pages.a(1), "tradeAmount")); // the order's amount in fen
    }

    @Test
    public void animationLoopOfTheTapPageEndsWithTheScreen() {
        // Built without a tag, so the tap page stays up with its animation running.
        ActivityController<GJKTopupActivity> c = Robolectric.buildActivity(GJKTopupActivity.class, new Intent()).setup();
        CardReadFragment page = (CardReadFragment) c.get().getFragmentManager().findFragmentById(R.id.gjk_topup_pages);
        // The screen is torn down before the clock moves, so the check below proves the loop stops
        // itself.
        c.pause().stop().destroy();
        // Ten seconds of looper time would run any animation step still queued and let it queue
        // the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Handler loop = ReflectionHelpers.getField(page, "handler");
        assertFalse(loop.hasCallbacks(ReflectionHelpers.getField(page, "startRunnable"))
                || loop.hasCallbacks(ReflectionHelpers.getField(page, "stopRunnable")));
    }
}
