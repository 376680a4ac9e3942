/*
 * Checks what the top-up activity shows on resume when the device has NFC hardware that is
 * switched off. Before each test the package manager reports NFC and the default adapter is
 * disabled. open builds and resumes the activity, keeps its controller and returns the latest
 * shown dialog, and message reads that dialog's text view. Tests cycle pause and resume on the
 * kept controller so the activity checks NFC again. They then see which dialog ShadowDialog
 * reports last and whether it is still showing.
 */
package com.sydatro.plug.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.ui.base.TkbApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The top-up screen (StartActivity's 10003 route) on a phone whose NFC is switched off, reader not connected. */
@RunWith(RobolectricTestRunner.class)
public class NfcOffTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so tests can pause and resume the activity after open has returned.
     */
    ActivityController<GJKTopupActivity> topup;

    @Before
    public void nfcOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
    }

    Dialog open() {
        topup = Robolectric.buildActivity(GJKTopupActivity.class, new Intent(app, GJKTopupActivity.class)).setup();
        return ShadowDialog.getLatestDialog();
    }

    String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message_dialog_message)).getText().toString();
    }

    @Test
    public void warningOnResumeOpensNfcSettings() {
        Dialog connect = open(); // the reader's connect dialog comes first and holds the NFC warning back
        assertEquals(app.getString(R.string.gjk_info_dialog_mes_nfclist_1), message(connect));
        // Cancelling the connect dialog clears the way, so the next pause and resume shows the NFC
        // warning.
        connect.cancel();
        topup.pause().resume();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gjk_label_nfc_warn), message(warning));
        // The negative button only dismisses the warning; no activity is started.
        warning.findViewById(R.id.message_dialog_negative).performClick();
        assertFalse(warning.isShowing());
        assertNull(shadowOf(topup.get()).getNextStartedActivity());

        topup.pause().resume();
        // The same dialog instance is shown again on each resume while NFC stays off.
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.message_dialog_positive).performClick();
        assertFalse(warning.isShowing());
        // The positive button dismisses the warning and starts an intent with the NFC settings
        // action.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(topup.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void mi5HintAfterTheHelpScreenShowsOnce() {
        ShadowBuild.setManufacturer("Xiaomi");
        // Manufacturer and model are set through ShadowBuild so the activity picks the
        // model-specific hint text instead of the plain warning.
        ShadowBuild.setModel("MI 5");
        open();
        topup.pause();
        // The help screen is built while top-up is paused, the order in which a user would leave
        // and return.
        Robolectric.buildActivity(ListViewImageViewActivity.class).setup(); // the help screen sets lastStatus 2
        topup.resume();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gjk_label_nfc_warn_mi5), message(hint));
        hint.findViewById(R.id.message_dialog_confirm).performClick();
        assertFalse(hint.isShowing());
        // Confirming sets lastStatus to 1. The next resume then shows no new dialog: the latest
        // dialog is still the hint, and it stays hidden.
        assertEquals(1, TkbApplication.lastStatus);
        topup.pause().resume();
        assertSame(hint, ShadowDialog.getLatestDialog());
        assertFalse(hint.isShowing());
    }

    @Test
    public void warningOnResumeKeepsAnEarlierReconnectDialogClosed() {
        open().cancel();
        GJKTopupActivity a = topup.get();
        a.showReconnectDialog(a.getString(R.string.gjk_bluetooth_info_notfound), a, true); // what a scan that found nothing shows
        Dialog reconnect = ShadowDialog.getLatestDialog();
        // The reconnect dialog is closed with its negative button before the resume that brings up
        // the NFC warning.
        reconnect.findViewById(R.id.message_dialog_negative).performClick();
        topup.pause().resume();
        assertEquals(app.getString(R.string.gjk_label_nfc_warn), message(ShadowDialog.getLatestDialog()));
        // The warning on resume must not reopen the reconnect dialog that was closed before it.
        assertFalse(reconnect.isShowing());
    }
}
