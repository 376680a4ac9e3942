/*
 * Stand-in for the Android support library's SimpleArrayMap (obfuscated name i): a plain map.
 */
package android.support.v4.e;

import java.util.HashMap;

public class i<K, V> extends HashMap<K, V> {
}
