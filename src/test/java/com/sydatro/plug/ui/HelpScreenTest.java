/*
 * Drives the help list activity through Robolectric on a device whose NFC is present but switched
 * off. It checks that the "label" extra picks the first row's image, that back finishes the screen
 * only when ISBACK is set, and that clicking the last row closes it. Helpers open the activity,
 * read the first row icon's resource id, and send a whole back key press.
 */
package com.sydatro.plug.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydatro.plug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The help screen as the card pages' help link opens it (ISBACK, "label" = reader mode: 0 reader, 1 NFC). */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    Application app = RuntimeEnvironment.getApplication();

    ListViewImageViewActivity open(Intent intent) {
        // setup runs create, start and resume, so the list is laid out and child 0 exists before
        // firstImage reads it.
        return Robolectric.buildActivity(ListViewImageViewActivity.class, intent).setup().get();
    }

    int firstImage(ListViewImageViewActivity help) {
        ListView list = help.findViewById(R.id.listview);
        // getCreatedFromResId gives the resource the drawable was loaded from, so the test
        // compares mipmap ids rather than pixels.
        return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    void back(ListViewImageViewActivity help) {
        // Sends the down event, then the up event, as one full key press, so back handling on
        // either event is covered.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void labelPicksTheImagesTheLastClosesAndBackOnlyWithIsBack() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC hardware is reported but disabled, the state in which the top-up screen warns; the
        // help screen shows no dialog in it.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        ListViewImageViewActivity reader = open(new Intent(app, ListViewImageViewActivity.class)
                .putExtra("ISBACK", true).putExtra("label", 0));
        assertEquals(R.mipmap.bluetooth_one, firstImage(reader));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no reader or NFC dialog here
        back(reader);
        assertTrue(reader.isFinishing());

        ListViewImageViewActivity nfc = open(new Intent(app, ListViewImageViewActivity.class).putExtra("label", 1));
        assertEquals(R.mipmap.nfc_one, firstImage(nfc));
        back(nfc); // without ISBACK
        ListView list = nfc.findViewById(R.id.listview);
        // A click on position 0 must not close the screen, and neither must the back press before
        // it without ISBACK.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(nfc.isFinishing());
        // Position 7 is passed as the last row with no view, and clicking it finishes the
        // activity.
        list.performItemClick(null, 7, 7);
        assertTrue(nfc.isFinishing());
    }
}
