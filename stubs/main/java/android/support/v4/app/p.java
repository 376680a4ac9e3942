/*
 * Stand-in for the Android support library's FragmentPagerAdapter (obfuscated name p):
 * a(int) gives the page at a position and b() the page count. a(ViewGroup, int) shows one page
 * at a time in the container, through the fragment manager n, and reports the change of
 * visibility to the pages through b(boolean).
 */
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class p {
    private final n fragmentManager;
    private Fragment current;

    public p(n fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment a(int position);

    public abstract int b();

    public Fragment a(ViewGroup container, int position) {
        Fragment page = a(position);
        List<Fragment> pages = new ArrayList<>();
        for (int i = 0; i < b(); i++) {
            pages.add(a(i));
        }
        Fragment previous = current;
        current = page;
        fragmentManager.show(container.getId(), page, pages);
        if (previous != null && previous != page) {
            previous.b(false);
        }
        page.b(true);
        return page;
    }
}
