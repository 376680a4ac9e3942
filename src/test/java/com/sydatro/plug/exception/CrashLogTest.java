package com.sydatro.plug.exception;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.LogUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

/**
 * Crash and card-error logs go to TkbApplication.logServer (config.json "logServer"), here a log server on
 * a free port of this machine. It answers card-error uploads; crash uploads it takes but never answers: after
 * any answer CrashHandler ends the process (System.exit), which would end the test run. A failed crash upload
 * goes on to the handler CrashHandler saved, here one that records the exception (the platform's ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    HttpServer server;
    BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
    BlockingQueue<Throwable> ended = new LinkedBlockingQueue<>();

    @Before
    public void logServer() throws Exception {
        // Port 0 binds a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uploads.add(exchange.getRequestURI() + "\n" + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Only card-error uploads are answered. Crash uploads stay open, since any answer
            // makes CrashHandler exit.
            if (exchange.getRequestURI().getPath().startsWith("/NCI_DOWN/")) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        TkbApplication.logServer = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before init, so CrashHandler saves this recorder as the handler it falls back to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void uncaughtExceptionWritesTheLogAndUploadsIt() throws Exception {
        // The log path below is on external storage, so storage is marked mounted before the
        // crash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        thread.join();
        String upload = uploads.poll(10, SECONDS);
        assertTrue(upload, upload.startsWith("/crash/uploadLog.do\n"));
        // The multipart file name is the log written on disk: "error-" plus digits and dashes.
        Matcher name = Pattern.compile("filename=\"(error-[-0-9]+\\.txt)\"").matcher(upload);
        assertTrue(name.find());
        File log = new File("/sdcard/tkb/error/" + name.group(1));
        String written = new String(Files.readAllBytes(log.toPath()), UTF_8);
        assertTrue(written.contains("java.lang.IllegalStateException: boom"));
        // The upload body carries the whole log text.
        assertTrue(upload.contains(written));
        server.stop(0); // unanswered: the log stays (deleted only after an HTTP 200)
        Thread.sleep(200);
        assertTrue(log.delete());
    }

    @Test
    public void uncaughtExceptionWithTheServerUnreachableStillEnds() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.stop(0);
        IllegalStateException boom = new IllegalStateException("boom");
        Thread thread = new Thread(() -> { throw boom; });
        thread.start();
        thread.join();
        // The very same exception instance must reach the saved handler.
        assertSame(boom, ended.poll(10, SECONDS));
        // Deletes only logs from this crash; other files in the folder are left alone.
        for (File log : new File("/sdcard/tkb/error/").listFiles()) {
            if (new String(Files.readAllBytes(log.toPath()), UTF_8).contains("boom")) {
                assertTrue(log.delete()); // kept: the upload failed
            }
        }
    }

    @Test
    public void cardErrorLogIsUploadedUnderTheUsersPhone() throws Exception {
        new UserPreference(RuntimeEnvironment.getApplication()).setUid("13800000000"); // as StartActivity.handleAuth saves USER_PHONE
        LogUploader.upload("2420", "20260101000000001", "cardNo:2420000000001234\nerrorCode:6901"); // as CardRechargeProcessor
        String upload = uploads.poll(10, SECONDS);
        assertTrue(upload, upload.startsWith("/NCI_DOWN/uploadLog.do\n"));
        // File name: cardErr_, then city, the user's phone, the order number, and more after the
        // last underscore.
        assertTrue(upload, upload.contains("filename=\"cardErr_2420_13800000000_20260101000000001_"));
        // An IMEI line follows the log text.
        assertTrue(upload, upload.contains("errorCode:6901\nIMEI:"));
    }
}
