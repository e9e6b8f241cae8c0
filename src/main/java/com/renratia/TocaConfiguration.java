/*
 * Holds app-wide build settings as mutable static fields. The fields keep the defaults declared
 * below until init copies values from the app's string and bool resources through ResourceUtil.
 * Callers should run init with a Context before reading any field; reading earlier yields those
 * defaults.
 */
package com.renratia;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renratia.utils.ResourceUtil;

public class TocaConfiguration {

    public enum Platform {
        GooglePlay, Kindle, KindleFreeTime, AmazonTeal, SmartEducation, Leapfrog,
        Putao, Thales, Bemobi, Fingerprint, Ziosk, Panasonic, SamsungStore, Vanilla, Timwe,
        Appland, Renxo, Hatch, Nextbook, Turkcell,
        // Default when the platform resource cannot be parsed
        Unknown,
    }

    // Configures default property values
    public static Platform platform = Platform.Unknown;
    public static String GOOGLE_PLAY_LICENSE_KEY = "";
    public static boolean NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = false;
    public static boolean USES_APK_EXPANSION = false;
    public static boolean IS_LANDSCAPE_APP = false;
    public static boolean ENABLE_CRASHLYTICS = false;
    public static String MIXPANEL_APPNAME = "";
    public static String MIXPANEL_TOKEN = "";
    public static ResourceUtil.UnityVersion UNITY_VERSION = null;
    public static String SCREEN_ORIENTATION = "";
    public static String MIN_SDK = "";

    /**
     * Reads the configuration values from XML resources.
     *
     * @param context Context used for fetching resources
     */
    public static void init(@NonNull Context context) {
        // String lookups fall back to an empty string when the resource is missing. The bool
        // lookups and the Unity version parse do not catch, so a missing bool resource or an
        // unparsable unityVersion string makes init throw before later fields are set.
        GOOGLE_PLAY_LICENSE_KEY = ResourceUtil.getResourceString(context, "google_play_license_key");
        NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = ResourceUtil.getResourceBoolean(context,
                "needs_sensitive_landscape_orientation");
        USES_APK_EXPANSION = ResourceUtil.getResourceBoolean(context, "uses_apk_expansion");
        IS_LANDSCAPE_APP = ResourceUtil.getResourceBoolean(context, "is_landscape_app");
        ENABLE_CRASHLYTICS = ResourceUtil.getResourceBoolean(context, "enable_crashlytics");
        MIXPANEL_APPNAME = ResourceUtil.getResourceString(context, "mixpanel_app_name");
        MIXPANEL_TOKEN = ResourceUtil.getResourceString(context, "mixpanel_token");
        UNITY_VERSION =  ResourceUtil.getUnityVersion(context);
        SCREEN_ORIENTATION = ResourceUtil.getResourceString(context, "screenorientation");
        MIN_SDK = ResourceUtil.getResourceString(context, "minsdk");

        try {
            // valueOf matches the exact, case-sensitive constant name, so "Kindle" gives
            // Platform.Kindle while "kindle" or a missing resource throws. The catch only logs,
            // leaving platform at its previous value, which is Unknown on the first call.
            platform = Platform.valueOf(ResourceUtil.getResourceString(context, "platform"));
        } catch (Exception exception) {
            Logging.log(TocaConfiguration.class.getSimpleName(),
                    String.format("Failed to parse platform for string: %s",
                            ResourceUtil.getResourceString(context, "platform")));
        }
    }
}
