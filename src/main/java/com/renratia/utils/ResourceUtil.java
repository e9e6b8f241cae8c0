package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

public class ResourceUtil {

    private final static String unityVersion = "unityVersion";

    public static final String google_play_license_key = "google_play_license_key";
    public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";
    public static final String is_landscape_app = "is_landscape_app";
    public static final String is_system_app = "is_system_app";
    public static final String enable_crashlytics = "enable_crashlytics";
    public static final String mixpanel_app_name = "mixpanel_app_name";
    public static final String mixpanel_token = "mixpanel_token";
    public static final String screenorientation = "screenorientation";
    public static final String minsdk = "minsdk";
    public static final String platform = "platform";
    public static final String adjust_production_environment = "adjust_production_environment";
    public static final String adjust_app_token = "adjust_app_token";

    public static final String video = "video";
    public static final String downloader = "downloader";
    public static final String webview = "webview";

    public static enum DefType {
        integer,
        layout,
        anim,
        id,
        drawable,
        style,
        string,
        bool,
        assets,
        raw
    }

    public static class UnityVersion {
        private final String originalString;
        private final int[] numbers = new int[4];
        private char suffix = '\u0000';

        UnityVersion(String versionString) throws NumberFormatException {
            try {
                this.originalString = versionString;
                for (int i = 0; i < numbers.length; ++i) {
                    numbers[i] = -1;
                }

                int numberCount = 0;
                final char[] chars = versionString.toCharArray();
                final StringBuilder intermediate = new StringBuilder();
                for (char aChar : chars) {
                    switch (aChar) {
                        case '.':
                            numbers[numberCount++] = Integer.parseInt(intermediate.toString());
                            intermediate.setLength(0);
                            break;
                        case 'a':
                        case 'b':
                        case 'f':
                            // Intentional fall-through
                        case 'p':
                            numbers[numberCount++] = Integer.parseInt(intermediate.toString());
                            intermediate.setLength(0);
                            suffix = aChar;
                            break;
                        default:
                            intermediate.append(aChar);
                            break;
                    }
                }

                if (intermediate.length() > 0) {
                    numbers[numberCount] = Integer.parseInt(intermediate.toString());
                }

            } catch (NumberFormatException nfe) {
                NumberFormatException myNfe = new NumberFormatException("Unable to parse Unity version string: " + versionString);
                myNfe.initCause(nfe);
                throw myNfe;
            }
        }

        public int getMajor() {
            return numbers[0];
        }

        public int getMinor() {
            return numbers[1];
        }

        public int getPatch() {
            return numbers[2];
        }

        public char getSuffix() {
            return suffix;
        }

        public int getSuffixVersion() {
            return numbers[3];
        }

        public String getVersionString() {
            return String.format("%s.%s.%s", getMajor(), getMinor(), getPatch());
        }

        @Override
        public String toString() {
            return "Major: [" + getMajor()+
                    "] Minor: [" + getMinor() +
                    "] Patch: [" + getPatch() +
                    "] Suffix: ["+ getSuffix() +
                    "] Suffix version: [" + getSuffixVersion() +
                    "] Original: [" + originalString + "]";
        }
    }

    public static UnityVersion getUnityVersion(Context context) {
        int unityVersionId = getResourceIdentifier(context, unityVersion, DefType.string);
        String unityVersionString = context.getString(unityVersionId);
        return new UnityVersion(unityVersionString);
    }

    public static String getSharedPreferenceName(Activity activity) {
        try {
            UnityVersion unityVersion = getUnityVersion(activity);

            if (unityVersion.getMajor() < 5
                    || (unityVersion.getMajor() == 5 && unityVersion.getMinor() < 3)) {
                // Use default format for shared preference < 5.3
                return activity.getPackageName();
            } else {
                return activity.getPackageName() + ".v2.playerprefs";
            }
        } catch (NumberFormatException e) {
            Log.d("RU.getSharedPreference", e.getMessage());
            return activity.getPackageName();
        }
    }

    public static Integer getResourceIdentifier(final Context context,
                                                final String name, final DefType defType) {
        return context.getResources()
                .getIdentifier(name, defType.toString(), context.getPackageName());
    }

    @NonNull
    public static String getResourceString(final Context context, final String key) {
        String result = "";
        try {
            result = context.getResources().getString(context.getResources()
                    .getIdentifier(key, "string", context.getPackageName()));
        } catch (Resources.NotFoundException ex) {
            // Missing resource: fall back to an empty string
        }
        return result;
    }

    public static Boolean getResourceBoolean(final Context context, final String key) {
        return context.getResources().getBoolean(context.getResources()
                .getIdentifier(key, "bool", context.getPackageName()));
    }
}
