package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import com.renratia.Logging
import com.renratia.TocaConfiguration

/**
 * Picks the activity's orientation from TocaConfiguration.
 */
object ScreenOrientationManager {

    private val TAG = ScreenOrientationManager::class.java.simpleName

    /**
     * The orientations a game can prefer, each under the name the manifest writes it with.
     */
    enum class ScreenOrientation(val manifestName: String, val activityInfoValue: Int) {
        /**
         * manifestName must match the configured value exactly, case included.
         */
        SENSOR("sensor", ActivityInfo.SCREEN_ORIENTATION_SENSOR),
        SENSOR_PORTRAIT("sensorPortrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
        PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        SENSOR_LANDSCAPE("sensorLandscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
        LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }

    fun setScreenOrientation(activity: Activity) {
        val orientation = getPreferredScreenOrientation(activity)
        Logging.log(TAG, "setScreenOrientation($orientation)")
        // Changing the requested orientation can make the system recreate the activity to apply
        // it.
        activity.requestedOrientation = orientation.activityInfoValue
    }

    /**
     * The configured orientation; when none or an unknown one is configured, a landscape app gets
     * sensorLandscape if it needs the sensor and landscape otherwise, and any other app portrait.
     */
    fun getPreferredScreenOrientation(activity: Activity): ScreenOrientation {
        return ScreenOrientation.values().firstOrNull { it.manifestName == TocaConfiguration.SCREEN_ORIENTATION }
                ?: when {
                    // Checked first, so a portrait app gets PORTRAIT even when the sensor flag is
                    // set.
                    !TocaConfiguration.IS_LANDSCAPE_APP -> ScreenOrientation.PORTRAIT
                    TocaConfiguration.NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION -> ScreenOrientation.SENSOR_LANDSCAPE
                    else -> ScreenOrientation.LANDSCAPE
                }
    }
}
