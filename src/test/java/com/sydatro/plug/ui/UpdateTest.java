/*
 * Checks the update offer StartActivity makes, called on a screen whose create has already thrown.
 * refusedStart builds the screen with ISUPDATE extras, expects the NullPointerException from
 * create and then calls showUpdateDialog. After the positive button, the download's progress is
 * driven by changing the shadow request and notifying DOWNLOADS_URI, and completion by
 * broadcasting ACTION_DOWNLOAD_COMPLETE. The Cursors shadow records every cursor handed out by the
 * download manager's query so the test can check that each one was closed.
 */
package com.sydatro.plug.ui;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.stub.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update StartActivity offers for ISUPDATE 1. The check refuses every code (the code's own
 * NullPointerException) and leaves the screen up, so showUpdateDialog, which handleAuth would call, is called
 * on that screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.Cursors.class)
public class UpdateTest {
    /**
     * Only compared with the download request's URI.
     */
    static final String URL = "http://127.0.0.1:1/tkb-plug.apk";
    Application app = RuntimeEnvironment.getApplication();

    /** the download service, keeping the cursors it gives the app */
    @Implements(DownloadManager.class)
    public static class Cursors extends DownloadService {
        /**
         * Static, so it collects the cursors from every query made while the shadow is in use.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // DownloadService answers the query; the cursor is recorded and then returned
            // unchanged.
            Cursor cursor = super.query(query);
            given.add(cursor);
            return cursor;
        }
    }

    StartActivity refusedStart() {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)
                .putExtra("AUTHENTICATIONDATA", "{\"ISUPDATE\":1,\"URL\":\"" + URL + "\",\"CHECK_CODE\":\"any\"}"));
        // create throws, so the screen is not finished and stays usable for the dialog.
        assertThrows(NullPointerException.class, c::create);
        StartActivity start = c.get();
        start.showUpdateDialog(URL);
        return start;
    }

    ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    void progress(StartActivity start, ShadowDownloadManager.ShadowRequest download, long bytes) {
        download.setBytesSoFar(bytes);
        // Tells the content observer on DOWNLOADS_URI to requery; the idle runs its handler before
        // the bar is read.
        start.getContentResolver().notifyChange(StartActivity.DOWNLOADS_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void complete(long id) {
        // The idle lets the receiver handle the broadcast before anything is checked.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateDownloadsWithProgressAndOpensTheInstallerForItsOwnDownloadOnly() {
        StartActivity start = refusedStart();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_positive).performClick();
        MaterialDialog bar = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The id of the download the app started is kept in preferences under "download_id"; -1 if
        // it was never saved.
        long id = UserPreference.getInstance(start).getLongData("download_id", -1);
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads(start).getRequest(id));
        assertEquals(URL, download.getUri().toString());

        // With a total of 4000 bytes, 1000 bytes gives 1000 * 100 / 4000 = 25 percent.
        download.setTotalSize(4000);
        progress(start, download, 1000);
        assertEquals(25, bar.getProgress());
        assertFalse(start.isFinishing());
        // Reaching the total closes the bar and finishes the screen.
        progress(start, download, 4000);
        assertFalse(bar.isShowing());
        assertTrue(start.isFinishing());
        assertFalse(Cursors.given.isEmpty());
        // Each cursor the app was given, across every requery, is closed.
        assertTrue(Cursors.given.stream().allMatch(Cursor::isClosed));

        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app).clearNextStartedActivities();
        // The id differs from the saved one, so no installer may open.
        complete(id + 1); // another app's download
        assertNull(shadowOf(app).getNextStartedActivity());
        complete(id);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer opens the downloaded file as an APK at the download's own destination.
        assertEquals(download.getDestination().getPath(), installer.getData().getPath());
    }

    @Test
    public void ignoreCloses() {
        StartActivity start = refusedStart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ignoring the update closes the dialog and the screen without enqueuing any download.
        dialog.findViewById(R.id.message_dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(start.isFinishing());
        assertEquals(0, downloads(start).getRequestCount());
    }
}
