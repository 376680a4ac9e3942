/*
 * Reacts to a finished system download. When the completed download's id matches the one stored
 * under "download_id" in UserPreference, it looks the download up through DownloadManager. If that
 * download succeeded and has a local file, it opens the file with the package installer.
 */
package com.sydatro.plug.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sydatro.plug.dao.UserPreference;

import java.io.File;

public class UpdataBroadcastReceiver extends BroadcastReceiver {
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both sides fall back to -1. An intent without the extra and no stored id would match,
		// but getDownloadedFile then returns null for -1, so nothing is opened.
		long completeDownloadId =
		          intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		 
		 long downloadId  = UserPreference.getInstance(context).getLongData("download_id", -1);
		 if(downloadId == completeDownloadId){
			 File file = getDownloadedFile(context);
			 // 下载失败时没有可安装的文件
			 if(file != null){
				 Intent i = new Intent(Intent.ACTION_VIEW); 
				 i.setDataAndType(Uri.fromFile(file),
		                    "application/vnd.android.package-archive");
				 // Needed because the activity is started from a receiver's context rather than
				 // from an activity.
				 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 context.startActivity(i);
			 }
		 }
	}
	
	public static File getDownloadedFile(Context context){
		File f = null;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);  
        long downloadId = UserPreference.getInstance(context).getLongData("download_id", -1);  
        if (downloadId != -1) {  
            // Filtering by STATUS_SUCCESSFUL leaves the cursor empty for failed or running
            // downloads, and this method then returns null.
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);  
            Cursor cur = downloadManager.query(query);  
            if (cur != null) {  
                if (cur.moveToFirst()) {  
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));  
                    if (!TextUtils.isEmpty(uriString)) {  
                        // COLUMN_LOCAL_URI holds a URI string, and only its path part becomes the
                        // File.
                        f = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();  
            }  
        }
        return f;
	}
	
}
