// Stand-in for Crosswalk's XWalkPreferences, handing on to android.webkit.WebView; values are kept in
// a map and "remote-debugging" switches WebView contents debugging.
package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<>();

    public static void setValue(String key, boolean value) {
        values.put(key, value);
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(value);
        }
    }
}
