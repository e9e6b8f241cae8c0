// Stand-in for Chromium's CommandLine as used with Crosswalk; the web view here is android.webkit.WebView,
// so the switches are only kept.
package org.chromium.base;

public class CommandLine {
    private static String[] switches;

    public static boolean isInitialized() {
        return switches != null;
    }

    public static void init(String[] args) {
        switches = args;
    }
}
