// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// expansion file names and the app's text for each download state. In this stand-in the licence
// server always refuses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /** String names in the app's resources, in IDownloaderClient.STATE_ order from STATE_IDLE. */
    private static final String[] STATE_STRINGS = {
            "state_idle",
            "state_fetching_url",
            "state_connecting",
            "state_downloading",
            "state_completed",
            "state_paused_by_request",
            "state_paused_wifi_disabled_need_cellular_permission",
            "state_paused_need_cellular_permission",
            "state_paused_roaming",
            "state_paused_sdcard_unavailable",
            "state_failed_unlicensed",
            "state_failed_fetching_url",
            "state_failed_canceled",
            "state_failed",
    };

    /** main.<versionCode>.<package>.obb, or patch.<versionCode>.<package>.obb when main is false. */
    public static String getExpansionAPKFileName(Context c, boolean main, int versionCode) {
        return (main ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's string id for state, found by name; state_unknown for any other value. */
    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        int index = state - IDownloaderClient.STATE_IDLE;
        String name = index >= 0 && index < STATE_STRINGS.length ? STATE_STRINGS[index] : "state_unknown";
        // A name the app lacks gives 0 here, while the library returns its own resource ids.
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
