/*
 * Stand-in for the bundled runtime-permission helper (obfuscated name a.a.a.a.b):
 * b.a(activity).a(requestCode).a(permissions...).a() asks the platform for the permissions;
 * b.a(activity, requestCode, permissions, results) takes the answer, which nothing here acts on.
 */
package a.a.a.a;

import android.app.Activity;

public class b {
    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];

    private b(Activity activity) {
        this.activity = activity;
    }

    public static b a(Activity activity) {
        return new b(activity);
    }

    public static void a(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public b a(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public b a(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void a() {
        activity.requestPermissions(permissions, requestCode);
    }
}
