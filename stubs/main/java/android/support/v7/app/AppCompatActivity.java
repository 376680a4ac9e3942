/*
 * Stand-in for the Android support library's AppCompatActivity, over the platform's Activity:
 * the support toolbar becomes the platform action bar, and getSupportFragmentManager() wraps
 * the platform fragment manager as n.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.n;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * New wrapper per call; the library returns one manager.
     */
    public n getSupportFragmentManager() {
        return new n(getFragmentManager());
    }
}
