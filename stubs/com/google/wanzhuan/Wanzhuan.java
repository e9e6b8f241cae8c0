// Stand-in for the Wanzhuan partner SDK (com.google.wanzhuan.Wanzhuan), which no registry serves:
// it only logs the lifecycle calls the game activity hands it.
package com.google.wanzhuan;

import android.app.Activity;
import android.util.Log;

public class Wanzhuan {
    private static final String TAG = "Wanzhuan";

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate(" + activity.getLocalClassName() + ")");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume(" + activity.getLocalClassName() + ")");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause(" + activity.getLocalClassName() + ")");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy(" + activity.getLocalClassName() + ")");
    }
}
