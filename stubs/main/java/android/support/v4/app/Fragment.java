/*
 * Stand-in for the Android support library's Fragment, which the app calls by its obfuscated
 * names. No registry reached here serves that library, so this maps those names onto the
 * platform's android.app.Fragment: c() getActivity, b() getArguments, a(int) getString,
 * a(Intent) startActivity, a(Intent,int) startActivityForResult, and the overridable hooks
 * e(Bundle) onCreate, j() onStart, k() onResume, l() onPause, m() onStop, o() onDestroy,
 * a(int,int,Intent) onActivityResult, b(boolean) setUserVisibleHint.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Fragment extends android.app.Fragment {

    public final Activity c() {
        return getActivity();
    }

    public final Bundle b() {
        return getArguments();
    }

    public final String a(int resId) {
        return getString(resId);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }

    public void b(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    public void e(Bundle savedInstanceState) {
    }

    public void j() {
    }

    public void k() {
    }

    public void l() {
    }

    public void m() {
    }

    public void o() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        j();
    }

    @Override
    public void onResume() {
        super.onResume();
        k();
    }

    @Override
    public void onPause() {
        super.onPause();
        l();
    }

    @Override
    public void onStop() {
        super.onStop();
        m();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        o();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        b(visible);
    }
}
