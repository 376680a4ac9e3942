/*
 * Stand-in for the platform's download service (DownloadManager) as the app reads a download's progress:
 * Robolectric's ShadowDownloadManager, whose cursor gives a number column only through getLong; here
 * getInt reads the same value, as the platform's cursor does. Use with @Config(shadows = DownloadService.class).
 */
package com.sydatro.plug.stub.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
