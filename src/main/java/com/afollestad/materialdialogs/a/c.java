/*
 * Caches Typeface objects loaded from the assets "fonts/" folder, keyed by the given value. A font
 * that loads is read from assets once; a failed load caches nothing and is retried on the next
 * call.
 */
package com.afollestad.materialdialogs.a;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.e.i;

public class c {
  private static final i<String, Typeface> a = new i<>();

  public static Typeface a(Context context, String typefaceValue) {
    // The lock on the shared map makes the check, load and put one step, so two threads cannot
    // load the same font at once.
    synchronized (a) {
      if (!a.containsKey(typefaceValue)) {
        Typeface t = null;
        try {
          t = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", typefaceValue));
          a.put(typefaceValue, t);
        } catch (RuntimeException e) {
          // font could not be loaded: nothing is cached and null is returned
        }
      }
      return a.get(typefaceValue);
    }
  }
}
