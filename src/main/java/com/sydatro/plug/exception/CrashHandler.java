/*
 * Catches uncaught exceptions for the whole process, writes a crash log and uploads it before
 * ending the process. init saves the previous default handler and installs this one. On a crash,
 * handleException shows a toast and fills deviceInfo with package and Build fields. saveCrashLog
 * then writes those fields and the stack trace to a file, and logPath ends up holding the full
 * file path. uncaughtException either hands the crash to the previous handler or starts a thread
 * that posts the file as multipart data and kills the process. Because fileName and logPath are
 * shared between these steps, the steps must run in this order.
 */
package com.sydatro.plug.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private String logPath = "";
    private String fileName = "";

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Keeps the previous default handler so that crashes which cannot be logged or uploaded can
     * still be passed on to it.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The previous handler takes the crash only when no log was written and such a handler
		// exists. In every other case the upload thread starts, including when no log exists and
		// there is no previous handler.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// The upload runs on a new thread, and the process is killed from that thread after
			// the upload. If an IOException occurs, the exception goes on to the previous handler,
			// or without one the process is killed the same way.
			new Thread() {
				public void run() {
					// Uploads only when both a file name and a path were recorded; otherwise this
					// thread does nothing.
					if (fileName.trim().length() > 0
							&& logPath.trim().length() > 0) {
						File file = new File(logPath);
						if (file.exists()) {
							OutputStream ost = null;
							InputStream tis = null;
							try {
								final String NEWLINE = "\r\n";
								final String boundry = "----WebKitFormBoundaryT1HoybnYeFOGFlBR";

								// 文本数据
								String textHeader = "Content-Disposition: form-data; name=\""
										+ fileName
										+ "\"; filename=\""
										+ fileName
										+ "\"" + NEWLINE;
								String textContentType = "Content-Type: image/jpeg"
										+ NEWLINE + NEWLINE;

								// The request body is this header part, then the raw log bytes,
								// then the closing boundary, all sent as one stream.
								byte[] textHeaderData = ("--"
										+ boundry
										+ NEWLINE + textHeader + textContentType)
										.getBytes("UTF-8");
								// With the 38-character boundary, the footer is 2 + 2 + 38 + 2 + 2
								// = 46 bytes.
								byte[] footerData = (NEWLINE + "--" + boundry
										+ "--" + NEWLINE).getBytes("UTF-8");

								URL urlObj = new URL(
								TkbApplication.logServer + "/crash/uploadLog.do");

								HttpURLConnection connection = (HttpURLConnection) urlObj
										.openConnection();
								connection.setRequestMethod("POST");
								connection.setRequestProperty("Content-Type",
										"multipart/form-data; boundary="
												+ boundry);
								// Content-Length is the sum of the three parts: a 2000-byte log
								// with a 150-byte header gives 150 + 2000 + 46 = 2196.
								connection
										.setRequestProperty(
												"Content-Length",
												String.valueOf(textHeaderData.length
														+ file.length()
														+ footerData.length));
								connection.setDoOutput(true);

								ost = connection.getOutputStream();
								tis = new FileInputStream(file);

								ost.write(textHeaderData);

								byte[] buf = new byte[1024];
								int len = 0;

								while ((len = tis.read(buf)) != -1) {
									ost.write(buf, 0, len);
								}

								ost.write(footerData);
								tis.close();
								ost.close();

								// The log is deleted only on HTTP 200, so it stays in storage
								// after any other response.
								if (connection.getResponseCode() == 200) {
									file.delete();
								}

								// The process is ended whatever the response code was.
								android.os.Process
										.killProcess(android.os.Process.myPid());
								System.exit(1);
							} catch (IOException e) {
								if (tis != null) {
									try {
										tis.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								if (ost != null) {
									try {
										ost.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								if (defaultHandler != null) {
									defaultHandler.uncaughtException(thread, ex);
								} else {
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(1);
								}
							}
						}
					}
				};
			}.start();
		}
	}

    /**
     * Returns true only when saveCrashLog produced a name and logPath was set, which happens only
     * when external storage is mounted. A null throwable returns false.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        new Thread() {      //使用子线程 Toast显示
            @Override
            public void run() {
                // Looper.prepare gives this background thread a message queue so the Toast can be
                // shown, and Looper.loop keeps the thread running while the toast is displayed.
                Looper.prepare();
                Toast.makeText(context, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        collectDeviceInfo(context);
        fileName = saveCrashLog(ex);
        if (logPath != null && logPath.trim().length() > 0
				&& fileName != null && fileName.length() > 0) {
			// Turns the directory path into the full file path that the upload thread opens.
			logPath += fileName;
			return true;
		} else {
			return false;
		}
    }

    /**
     * deviceInfo is reused across calls, so each key is overwritten rather than duplicated.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
            deviceInfo.put("channelName", "吉林插件包");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("CrashHandler", "an error occured when collect package info" + e);
        }

        //获取设备里底层的硬件信息(crash_log)
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Build's fields are static, so get(null) reads them. A field that fails, such as
                // one holding null, is logged and skipped without stopping the loop.
                deviceInfo.put(field.getName(), field.get(null).toString());
                LogUtils.debug("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                LogUtils.error("CrashHandler", "an error occured when collect crash info" + e);
            }
        }
    }

    /**
     * Builds key=value lines from deviceInfo, followed by the stack trace and the trace of each
     * cause, then writes them to a new file in the external log directory.
     */
    private String saveCrashLog(Throwable ex) {
        String fileName = null;
        StringBuffer buff = new StringBuffer();

        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            buff.append(key + "=" + value + "\n");
        }
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        buff.append(writer.toString());
        try {
            long timestamp = System.currentTimeMillis();

            // The name joins "error", the dateFormat timestamp and the millisecond clock, in the
            // form error-<yyyy-MM-dd-HH-mm-ss>-<millis>.txt.
            fileName = "error" + "-" + dateFormat.format(new Date())+ "-" + timestamp+ ".txt";
            // When storage is not mounted, nothing is written and logPath keeps its previous
            // value, yet the name is still returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	logPath = "/sdcard/tkb/error/";
                LogUtils.info("CrashHandler","path-->"+logPath);
                File dir = new File(logPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(logPath+fileName);
                try {
                    fos.write(buff.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            LogUtils.error("CrashHandler", "an error occured while writing file..." + e);
            // Any failure while writing returns null, which makes handleException return false.
            fileName = null;
        }
        return fileName;
    }
}
