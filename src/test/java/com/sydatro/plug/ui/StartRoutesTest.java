package com.sydatro.plug.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.model.AuthenticationDataBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * StartActivity's routes. Its check accepts no code (see StartActivityTest), so the screens are started
 * as handleAuth starts them, from the host's AUTHENTICATIONDATA.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {
    Application app = RuntimeEnvironment.getApplication();

    /** handleAuth after the check: the intent for REQ_CODE (the user it saves is read in CrashLogTest) */
    Intent route(String data) {
        // This mirrors handleAuth's branching. If the app's routes change, this must change with
        // them, or the test checks intents the app no longer builds.
        AuthenticationDataBean bean = new AuthenticationDataBean(data);
        // Only 10003 reopens the topup screen. Every other code goes to the result page.
        if (10003 == bean.getREQ_CODE()) {
            Bundle args = new Bundle();
            args.putBoolean("com.sollanex.tkb.EXTRA_OPERATE_AGAIN", true);
            return new Intent(app, GJKTopupActivity.class).putExtras(args);
        }
        // With no ORDER_NUM in the data, the page gets no usable order number and finishes at
        // once.
        return new Intent(app, TopupResultActivity.class).putExtra("com.sollanex.tkb.EXTRA_SHOW_BUTTON", true)
                .putExtra("com.sollanex.tkb.EXTRA_SEQ_NO", bean.getORDER_NUM());
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void operateAgainOpensTopupAtCardReadingAndAMissingOrderNumberClosesTheResult() {
        GJKTopupActivity topup = open(GJKTopupActivity.class, route("{\"REQ_CODE\":10003}"));
        // Operating again starts at step 0, card reading.
        assertEquals("刷卡读卡", ((TextView) topup.findViewById(R.id.bar_title)).getText().toString());

        assertTrue(open(TopupResultActivity.class, route("{\"REQ_CODE\":10004}")).isFinishing());
    }
}
