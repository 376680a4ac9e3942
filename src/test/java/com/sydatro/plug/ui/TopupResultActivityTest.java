/*
 * Opens the trade result page the way the 10004 route does and checks how it handles a load that
 * fails, then exercises TaskProgressDialog on its own. The first test signs the package, watches
 * the non-cancelable loading dialog give way to the failure page, taps that page to load again and
 * leaves with back. The second gives a dialog a callback that records each result and reads its
 * private executor to see that the worker ends. Both wait by sleeping and idling the main looper,
 * because the work runs on other threads.
 */
package com.sydatro.plug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sydatro.plug.BackendRule;
import com.sydatro.plug.R;
import com.sydatro.plug.stub.host.HostCardService;
import com.sydatro.plug.ui.dialog.TaskProgressDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The trade result page as StartActivity's 10004 route opens it. Its order detail (1001) goes through
 * RequestBuilder, which signs every header with AppInfoUtils.getSignatureSha1 (hidden "" certificate type,
 * see RequestLayerTest): the load ends there, before anything is sent, so the page shows its failure page.
 */
@RunWith(RobolectricTestRunner.class)
public class TopupResultActivityTest {
    @Rule public BackendRule server = new BackendRule();
    Application app = RuntimeEnvironment.getApplication();

    boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void loadEndsInTheRequestLayerOnTheFailurePageWhichLoadsAgainAndBackClosesWithoutResult() throws Exception {
        // The host's received list is checked at the end: leaving with back sends nothing to the
        // host.
        HostCardService host = HostCardService.install(app);
        // an installed app is signed (Robolectric's package has no signature)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        // The extras are the ones the 10004 route sets: show the button, and the order's sequence
        // number.
        Intent intent = new Intent(app, TopupResultActivity.class)
                .putExtra("com.sollanex.tkb.EXTRA_SHOW_BUTTON", true)
                .putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", "202612130000000001");
        TopupResultActivity page = Robolectric.buildActivity(TopupResultActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog cannot be cancelled while the detail loads.
        assertFalse(shadowOf(loading).isCancelable());
        View failure = page.findViewById(R.id.top_up_results_failure_page);
        // Waits up to 200 x 20 ms = 4 s for the worker's failure to reach the page.
        for (int i = 0; i < 200 && !shown(failure); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown(failure));
        // On failure neither the result view nor the loading dialog is left showing.
        assertFalse(shown(page.findViewById(R.id.result)) || loading.isShowing());
        assertEquals("获取交易结果失败，点击重试", ((TextView) page.findViewById(R.id.failure_text)).getText().toString());
        // The toast is also the assertion message, so a mismatch prints what was actually shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("CertificateFactory"));

        // Tapping the failure page starts the load again, which brings the same loading dialog
        // back.
        failure.performClick();
        assertTrue(loading.isShowing());

        // Back goes through dispatchKeyEvent, and the idle lets the close run before finishing is
        // checked.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(host.received.isEmpty());
    }

    /**
     * The page's progress dialog (as its loading dialog, shown again by the failure page): its worker thread
     * ends once the task's result is in, and after back the same dialog shown again runs its task again.
     */
    @Test
    public void progressDialogEndsItsWorkerAndRunsAgainAfterBack() throws Exception {
        TopupResultActivity page = Robolectric.buildActivity(TopupResultActivity.class).setup().get();
        List<Throwable> results = new ArrayList<>();
        // The dialog is built on a live page so it can show; the callback's execute does nothing,
        // so each run ends at once.
        TaskProgressDialog dialog = new TaskProgressDialog(page);
        dialog.setCallback(new TaskProgressDialog.ProgressCallback() {
            public void execute(TaskProgressDialog d) {}
            public void onResult(TaskProgressDialog d, Throwable e) { results.add(e); }
            public void onCancel(TaskProgressDialog d) {}
        });
        Field executor = TaskProgressDialog.class.getDeclaredField("executor");
        executor.setAccessible(true);
        dialog.show();
        awaitResults(results, 1);
        // awaitTermination returns true only once the executor has shut down, so a finished task
        // leaves no worker thread behind.
        assertTrue(((ExecutorService) executor.get(dialog)).awaitTermination(5, TimeUnit.SECONDS));

        // Show, back, then show again on the same dialog: three results in all are awaited across
        // the three shows.
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.show();
        awaitResults(results, 3);
    }

    private static void awaitResults(List<Throwable> results, int count) throws InterruptedException {
        // Polls up to 200 x 20 ms = 4 s, idling the main looper so results posted there reach the
        // list.
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An exact count, so an extra result fails the test as much as a missing one.
        assertEquals(count, results.size());
    }
}
