/*
 * Groups event payload types as nested classes: lifecycle, configuration, permission and
 * activity-result events carry Android data, while the bodyless classes signal a change by their
 * type alone.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

class Events {
    data class OnLifecycleEvent(val event: Lifecycle)
    enum class Lifecycle {
        RESUME,
        PAUSE,
        DESTROY
    }
    data class OnConfigurationChangedEvent(val newConfig: Configuration)
    data class OnRequestPermissionsResultEvent(val requestCode: Int,
                                               val permissionNames: Array<String>,
                                               val grantResults: IntArray)
    class OnUIChangedEvent
    class ResumeUnityEvent
    class PauseUnityEvent
    class RemoveOverlayEvent

    /**
     * Each CrossPromoAction key maps to an on/off flag, and url stays empty unless a caller
     * supplies one.
     */
    data class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url: String = "")
    enum class CrossPromoAction {
        PROMO,
        GROWNUPS,
        SETTINGS,
        ENABLE
    }
    data class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?) {
    }
}
