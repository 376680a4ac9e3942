/*
 * Entry screen that checks the AUTHENTICATIONDATA extra, then either offers an update download or
 * routes to a top-up screen. init shows the splash widgets, requests permissions on API 23 and
 * later, and passes the payload to verifyAuth, which compares a token built from the parsed bean
 * with its CHECK_CODE. On a match, handleAuth stores the user ids and opens GJKTopupActivity for
 * request code 10003 or TopupResultActivity for 10004; when ISUPDATE is 1 it shows the update
 * dialog instead. Accepting the update enqueues a DownloadManager request. DownloadObserver then
 * queries that request on each downloads change, updates the progress dialog and closes the
 * activity at 100 percent.
 */
package com.sydatro.plug.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import a.a.a.a.b;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sydatro.plug.R;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.model.AuthenticationDataBean;
import com.sydatro.plug.utils.TokenUtils;
import com.sydatro.plug.view.MessageDialog;

public class StartActivity extends BaseActivity {

    /**
     * Set by enqueue and used by DownloadObserver to filter its query; it is 0 before any
     * download.
     */
    private long downloadId = 0;
    /**
     * Set in handleAuth's update branch; onDestroy unregisters only when this is true and an
     * observer exists.
     */
    private boolean observerRegistered = false;
    private DownloadObserver downloadObserver;
    private MaterialDialog progressDialog;
    int count = 0;

    /**
     * Observed with descendants, so a change to any row under this URI notifies the observer.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    private void init() {
        showSplashViews();
        initToolbar();

        String data = getIntent().getStringExtra("AUTHENTICATIONDATA");
        // An empty or missing payload closes the screen straight away.
        if (!TextUtils.isEmpty(data)) {
            //6.0权限处理
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions();
            }
            verifyAuth(data);
        } else {
            finish();
        }
    }

    /**
     * 动态获取SD卡、位置和电话的权限
     */
    private void requestPermissions() {
        b.a(this).a(100).a(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE
        ).a();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    public void initViews() {
        init();
    }

    @Override
    protected boolean shouldShowBack() {
        return false;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_start_toolbar);
        setSupportActionBar(toolbar);
    }

    private void showSplashViews() {
        TextView tx_help = (TextView) findViewById(R.id.help);
        TextView tx_version = (TextView) findViewById(R.id.reader_version);
        tx_help.setVisibility(View.GONE);
        tx_version.setVisibility(View.GONE);
        ImageView card = (ImageView) findViewById(R.id.card);
        ImageView card1 = (ImageView) findViewById(R.id.card1);
        ImageView bg = (ImageView) findViewById(R.id.bg);
        card.setVisibility(View.VISIBLE);
        card1.setVisibility(View.VISIBLE);
        bg.setVisibility(View.VISIBLE);
    }

    private void verifyAuth(String authenticationData) {
        AuthenticationDataBean authenticationDataBean = new AuthenticationDataBean(authenticationData);

        // Recomputes a token from the bean's toString output and requires an exact match with
        // CHECK_CODE; any difference shows a toast and finishes.
        String checkCode = TokenUtils.buildToken(authenticationDataBean.toString(), "YOUR_CHECK_KEY");
        if (!checkCode.equals(authenticationDataBean.getCHECK_CODE())) {
            Toast.makeText(this, "授权失败", Toast.LENGTH_LONG).show();
            finish();
        } else {
            handleAuth(authenticationDataBean);
        }
    }

    private void handleAuth(AuthenticationDataBean authenticationDataBean) {
        if (1 == authenticationDataBean.getISUPDATE()) {
            observerRegistered = true;
            final String url = authenticationDataBean.getURL();
            showUpdateDialog(url);
        } else {
            UserPreference userPreference = UserPreference.getInstance(this);
            // UID is saved through setUuid and USER_PHONE through setUid.
            userPreference.setUuid(authenticationDataBean.getUID());
            userPreference.setUid(authenticationDataBean.getUSER_PHONE());

            // Any other request code starts nothing and leaves this activity open.
            if (10003 == authenticationDataBean.getREQ_CODE()) {
                Intent intent = new Intent(StartActivity.this, GJKTopupActivity.class);
                Bundle args = new Bundle();
                args.putBoolean("com.sollanex.tkb.EXTRA_OPERATE_AGAIN", true);
                intent.putExtras(args);
                startActivity(intent);
                finish();
            }else if (10004 == authenticationDataBean.getREQ_CODE()) {
                Intent intent = new Intent(StartActivity.this, TopupResultActivity.class);
                intent.putExtra("com.sollanex.tkb.EXTRA_SHOW_BUTTON", true);
                intent.putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", authenticationDataBean.getORDER_NUM());
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * 显示版本更新对话框
     */
    public void showUpdateDialog(final String url) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.gjk_input_swiping_card_tishi));
        dialog.setMessageText(getString(R.string.new_app));
        // The dialog cannot be cancelled, so the user must tap one of the buttons. Ignore closes
        // the activity; update starts the download and keeps the activity open for progress.
        dialog.setCancelable(false);

        dialog.setNegativeButton(R.string.ignore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check makes a tap after dismissal do nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    finish();
                }
            }
        });

        dialog.setPositiveButton(R.string.update, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                downloadUpdate(url);
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void downloadUpdate(String url) {
        // Built once and reused if the download is started again.
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this)
                    .a("版本升级")
                    .b("正在下载安装包，请稍候")
                    .a(false, 100, false)
                    .a(false)
                    .c();
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // The file goes to the app's own external Downloads directory as tkb-plug.apk, and the
        // MIME type marks it as an Android package.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "tkb-plug.apk");
        request.setTitle("通卡宝插件包");
        request.setDescription("优化和修复已知问题");
        request.setMimeType("application/vnd.android.package-archive");
        // 指定下载网络
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);

        // 入队列
        downloadId = downloadManager.enqueue(request);
        // The id is kept in the field for the observer and is also saved in UserPreference under
        // download_id.
        UserPreference.getInstance(this).saveLongData("download_id", downloadId);
        // Registered after enqueue, so downloadId is already set when the first change arrives.
        downloadObserver = new DownloadObserver(null);
        getContentResolver()
                .registerContentObserver(DOWNLOADS_URI, true, downloadObserver);
    }

    /**
     * 下载完成后关闭起始activity
     */
    private void finishActivity() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only an observer created by downloadUpdate is unregistered, and only when
        // observerRegistered is true.
        if (downloadObserver != null && observerRegistered) {
            getContentResolver()
                    .unregisterContentObserver(downloadObserver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        b.a(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reacts to changes under DOWNLOADS_URI by reading progress for downloadId only, ignoring
     * which row actually changed.
     */
    class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager downloadManager = (DownloadManager) getSystemService
                    (DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);
            // If the query returns no row for downloadId, nothing is updated.
            if (cursor != null && cursor.moveToFirst()) {
                int columnTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int columnDownload = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                int rawTotal = cursor.getInt(columnTotal);
                int rawDownload = cursor.getInt(columnDownload);
                // Multiplying by 100L keeps the product in long; for 30,000,000 bytes, times 100
                // would overflow int. For example, 5,000,000 of 20,000,000 bytes gives 25. A total
                // of 0 or an unknown total reported as -1 gives 0.
                int percent = rawTotal > 0 ? (int) (rawDownload * 100L / rawTotal) : 0;
                progressDialog.a(percent);
                // At exactly 100 the dialog is dismissed and the activity finishes.
                if (percent == 100) {
                    progressDialog.dismiss();
                    finishActivity();
                }
            }
            // The cursor is closed whether or not it had a row.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
