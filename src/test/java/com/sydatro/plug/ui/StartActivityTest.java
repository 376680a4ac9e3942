package com.sydatro.plug.ui;

import android.content.Context;
import android.content.Intent;

import com.sydatro.plug.dao.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host starts StartActivity with AUTHENTICATIONDATA. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Returns the controller unstarted, so a test can catch what create throws.
     */
    private ActivityController<StartActivity> start(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        intent.putExtra("AUTHENTICATIONDATA", data);
        return Robolectric.buildActivity(StartActivity.class, intent);
    }

    @Test
    public void withoutDataItFinishesAtOnce() {
        StartActivity activity = start("").setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The digest behind the check uses a hidden algorithm name, so no code is ever accepted: the
     * check ends in the code's own NullPointerException, before any screen opens or any user data
     * is saved.
     */
    @Test
    public void aWrongCheckCodeOpensNothing() {
        ActivityController<StartActivity> controller =
                start("{\"REQ_CODE\":10003,\"UID\":\"u1\",\"USER_PHONE\":\"13800000000\",\"CHECK_CODE\":\"bad\"}");
        try {
            // Whether or not setup throws, the checks below must hold.
            controller.setup();
        } catch (NullPointerException expected) {
            // verifyAuth compares the null digest
        }
        Intent next;
        // Drains every started intent. Only the platform's permission request may appear.
        while ((next = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        }
        // Null and empty both count as no saved user.
        assertTrue(UserPreference.getInstance(controller.get()).getUuid() == null
                || UserPreference.getInstance(controller.get()).getUuid().isEmpty());
    }

    /**
     * The user StartActivity saves (handleAuth) stays readable by a preference opened before (as the shared
     * one) and by one for the user's file, after the first-login file was opened.
     */
    @Test
    public void savedUserStaysInItsFileWhenTheFirstLoginFileIsOpened() {
        Context app = RuntimeEnvironment.getApplication();
        UserPreference user = new UserPreference(app);
        user.setUuid("u1");
        // Marking first login through the first-login preference must leave the saved uuid where
        // it was.
        new UserPreference(app, true).setIsFirst(app);
        assertEquals("u1", user.getUuid());
        // Passing false opens the user's own file, which must hold the uuid too.
        assertEquals("u1", new UserPreference(app, false).getUuid());
    }
}
