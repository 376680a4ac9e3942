/*
 * Runs StartActivity under Robolectric the way the host would, and prints what ends up on screen.
 * start() registers HostCardService on the test application. It builds the launch Intent with the
 * auth system property as AUTHENTICATIONDATA, using an empty string when the property is unset. It
 * then drives the activity through setup and drains the main looper. Afterwards it walks the decor
 * view and any showing dialog with printTexts, then reports the latest toast, each started Intent
 * and whether the activity is finishing. Last, save renders the decor view, which native graphics
 * mode makes produce real pixels.
 */
package com.sydatro.plug.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydatro.plug.stub.host.HostCardService;
import com.sydatro.plug.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, and no more: binds the host service stand-in, starts StartActivity with the
 * AUTHENTICATIONDATA given as -Dauth=..., and prints what the user sees. Run by the README's start
 * command; the screen is saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Installed before the controller is built, so it is already registered when setup runs
        // the activity's lifecycle.
        HostCardService.install(application);
        Intent intent = new Intent(application, StartActivity.class);
        intent.putExtra("AUTHENTICATIONDATA", System.getProperty("auth", ""));
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent);
        try {
            // setup runs create, start, post-create, resume and visible, and idling the main
            // looper then runs work the activity posted. A RuntimeException from either is printed
            // instead of thrown, so the report below still runs on whatever state the activity
            // reached.
            controller.setup();
            ShadowLooper.idleMainLooper();
        } catch (RuntimeException e) {
            System.out.println("the screen stopped with: " + e);
        }
        Activity activity = controller.get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        // Only the most recent dialog is inspected, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each Intent as it returns it, so the loop ends at null
        // after reporting every launch. Explicit Intents print their class name and implicit ones
        // print their action.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
        }
        System.out.println("finishing: " + activity.isFinishing());
        save(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and TextView subclasses such as Button are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view that was never laid out has zero size, and createBitmap rejects a zero dimension,
        // so nothing is saved in that case.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; the target directory must
            // already exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getPath());
    }
}
