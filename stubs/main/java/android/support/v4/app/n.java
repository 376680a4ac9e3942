/*
 * Stand-in for the Android support library's FragmentManager (obfuscated name n), over the
 * platform's android.app.FragmentManager: adds, shows and hides pages for the pager adapter p.
 */
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class n {
    private final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }

    /** Shows page in the container with the given id and hides the other pages it shows there. */
    void show(int containerId, Fragment page, Iterable<? extends Fragment> others) {
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment other : others) {
            if (other != page && other.isAdded()) {
                transaction.hide(other);
            }
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(containerId, page);
        }
        transaction.commitNowAllowingStateLoss();
    }
}
