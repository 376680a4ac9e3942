/*
 * Drives the payment page's red packet line through Robolectric. payPage builds the page from a
 * goods list, open taps the line and builds the RedPacketActivity from the intent the page started
 * for a result, tap clicks a row, and back hands that activity's result code and intent to the
 * page. The calls go in that order: open, then an action in RedPacketActivity, then back, and the
 * page's labels are read only after back. Each test gets a fresh BackendRule server.
 */
package com.sydatro.plug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatro.plug.BackendRule;
import com.sydatro.plug.R;
import com.sydatro.plug.utils.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The red packet line of the payment page (step 2), RedPacketActivity and its result back in
 * PayTopupFragment.a(int,int,Intent). Amounts in fen; the order is 100 yuan.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {
    @Rule public BackendRule server = new BackendRule();

    static String goods(int firstFen, int secondFen) {
        // Builds a two-packet list whose amounts are in fen, with END_DATE far ahead so both count
        // as usable ("2个红包可用" once none is chosen).
        return "[{\"GOODS_ID\":\"1\",\"GOODS_NAME\":\"新人红包\",\"GOODS_AMOUNT\":\"" + firstFen
                + "\",\"END_DATE\":\"2099-12-31\",\"VOUCHER_USED_MONEY\":\"0\"},"
                + "{\"GOODS_ID\":\"2\",\"GOODS_NAME\":\"充值红包\",\"GOODS_AMOUNT\":\"" + secondFen
                + "\",\"END_DATE\":\"2099-12-31\",\"VOUCHER_USED_MONEY\":\"0\"}]";
    }

    /** taps the red packet line; the started RedPacketActivity */
    static RedPacketActivity open(GJKTopupActivity a) {
        a.findViewById(R.id.red_packet_select_layout).performClick();
        // Only peeks, so the started intent stays queued for back to take; opening again after
        // back sees the page's next start.
        ShadowActivity.IntentForResult started = shadowOf(a).peekNextStartedActivityForResult();
        // setup runs create, start and resume, so the list is built before a row is tapped.
        return Robolectric.buildActivity(RedPacketActivity.class, started.intent).setup().get();
    }

    /** hands RedPacketActivity's result back to the page that started it */
    static void back(GJKTopupActivity a, RedPacketActivity red) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Feeds the started intent back with RedPacketActivity's result, as if it had returned to
        // the page.
        shadowOf(a).receiveResult(started.intent, shadowOf(red).getResultCode(), shadowOf(red).getResultIntent());
    }

    static void tap(RedPacketActivity red, int position) {
        ListView list = red.findViewById(R.id.red_packet_list);
        // performItemClick needs a row view, so one is built from the adapter with no view to
        // reuse.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String text(GJKTopupActivity a, int id) {
        return PaymentTest.text(a, id);
    }

    @Test
    public void chosenRedPacketChangesAmountToPay() {
        // The first packet starts out chosen: 500 fen is 5.0 yuan, and 10000 - 500 = 9500 fen to
        // pay, shown as 95.0.
        GJKTopupActivity a = PaymentTest.payPage(goods(500, 2000), "0", "900").get();
        assertEquals("已选：5.0元红包", text(a, R.id.red_packet_select_txt));
        assertEquals("应付金额:95.0元", text(a, R.id.virtual_amount));
        RedPacketActivity red = open(a);
        // The page passes request code 100 to RedPacketActivity in the intent.
        assertEquals(100, red.getIntent().getIntExtra(CommonUtils.EXTRA_REQUEST_CODE, -1));
        tap(red, 1);
        // A packet no larger than the order closes the list at once.
        assertTrue(red.isFinishing());
        back(a, red);
        assertEquals("已选：20.0元红包", text(a, R.id.red_packet_select_txt));
        assertEquals("应付金额:80.0元", text(a, R.id.virtual_amount));
        // The bank list stays up while something is left to pay; compare the 0.0 case, which hides
        // it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.bank_list).getVisibility());
    }

    @Test
    public void redPacketLargerThanAmountIsRefused() {
        // 15000 fen is 150 yuan, more than the 100 yuan order.
        GJKTopupActivity a = PaymentTest.payPage(goods(500, 15000), "0", "900").get();
        RedPacketActivity red = open(a);
        tap(red, 1);
        assertEquals("请选择正确的红包", ShadowToast.getTextOfLatestToast());
        // The list stays open so another packet can be picked.
        assertFalse(red.isFinishing());
    }

    @Test
    public void backKeepsItAndDontUsePaysInFull() {
        GJKTopupActivity a = PaymentTest.payPage(goods(500, 2000), "0", "900").get();
        RedPacketActivity red = open(a);
        // Back returns the preselected packet, so the page still pays 95.0.
        red.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(a, red);
        assertEquals("应付金额:95.0元", text(a, R.id.virtual_amount));
        red = open(a);
        // This button returns no packet: the label falls back to the count of usable ones and the
        // full 100.0 is due.
        red.findViewById(R.id.btn).performClick();
        back(a, red);
        assertEquals("2个红包可用", text(a, R.id.red_packet_select_txt));
        assertEquals("应付金额:100.0元", text(a, R.id.virtual_amount));
    }

    @Test
    public void fullRedPacketConfirmEndsAtHiddenCertificateType() throws Exception {
        // 10000 fen equals the order, so nothing is left to pay.
        GJKTopupActivity a = PaymentTest.payPage(goods(500, 10000), "0", "900").get();
        RedPacketActivity red = open(a);
        tap(red, 1);
        back(a, red);
        assertEquals("应付金额:0.0元", text(a, R.id.virtual_amount));
        assertEquals(View.GONE, a.findViewById(R.id.bank_list).getVisibility());
        a.findViewById(R.id.confirm).performClick();
        // Lets the confirm step's background work answer before the toast is read.
        PaymentTest.idle(1000);
        assertEquals(PaymentTest.hiddenStringStop(), ShadowToast.getTextOfLatestToast());
        assertEquals("确认支付", text(a, R.id.bar_title));
        // The payment stops at that toast, so no order reaches the backend.
        assertTrue(server.backend.orders().isEmpty());
    }

    @Test
    public void orderWithoutGoodsOpensAnEmptyList() {
        // With no goods the list shows its empty text rather than rows.
        RedPacketActivity red = open(PaymentTest.payPage(null, "0", "900").get());
        assertEquals("您暂无可使用红包", ((TextView) red.findViewById(R.id.failure_text)).getText().toString());
    }

    @Test
    public void recycledRowShowsOnlyItsOwnThreshold() {
        // replaceFirst changes only the first packet: it needs 1000 fen (10.0 yuan) spent; the
        // second keeps 0.
        String goods = goods(500, 2000).replaceFirst("\"VOUCHER_USED_MONEY\":\"0\"", "\"VOUCHER_USED_MONEY\":\"1000\"");
        ListView list = open(PaymentTest.payPage(goods, "0", "900").get()).findViewById(R.id.red_packet_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("满10.0元使用", condition(row));
        // Reusing row 0's view for row 1 must clear the threshold text, or "满10.0元使用" would leak
        // into a packet with none.
        assertEquals("", condition(list.getAdapter().getView(1, row, list)));
    }

    static String condition(View row) {
        return ((TextView) row.findViewById(R.id.red_use_conditions)).getText().toString();
    }
}
