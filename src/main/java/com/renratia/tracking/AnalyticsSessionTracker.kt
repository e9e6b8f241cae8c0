/*
 * Counts how many activities implementing SessionTrackedActivity are currently started, using
 * lifecycle callbacks that init registers on the Application. When the count rises from zero it
 * logs and calls Mixpanel.timeEvent for "App Closed", and when it falls back to zero it calls
 * Mixpanel.trackEvent for that event. So the event brackets the span during which any tracked
 * activity is started.
 */
package com.renratia.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renratia.Logging
import com.renratia.plugin.Mixpanel

object AnalyticsSessionTracker {

    private val TAG = AnalyticsSessionTracker::class.java.simpleName
    private var EVENT_APP_CLOSED = "App Closed"
    /**
     * Shared by both register methods; it rises on each tracked start and falls on each tracked
     * stop.
     */
    private var runningActivities = 0

    private val lifeCycleListener = object: Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity:Activity, savedInstanceState:Bundle?) {}
        override fun onActivityStarted(activity:Activity) {
            if (activity is SessionTrackedActivity) {
                registerActivityStart()
            }
        }
        override fun onActivityResumed(activity:Activity) {}
        override fun onActivityPaused(activity:Activity) {}
        override fun onActivityStopped(activity:Activity) {
            if (activity is SessionTrackedActivity) {
                registerActivityStop()
            }
        }
        override fun onActivitySaveInstanceState(activity:Activity, outState:Bundle) {}
        override fun onActivityDestroyed(activity:Activity) {}
    }

    /**
     * Registers on the activity's Application, so the callbacks cover every activity rather than
     * only this one; each call adds another registration.
     */
    fun init(context:Activity) {
        context.application.registerActivityLifecycleCallbacks(lifeCycleListener)
    }

    private fun registerActivityStart() {
        // Switching from tracked activity A to B starts B before A stops, so the count goes 1 to 2
        // to 1 and no close is recorded.
        if (runningActivities == 0) {
            Logging.log(TAG, "App started")
            Mixpanel.timeEvent(EVENT_APP_CLOSED)
        }
        runningActivities++
    }

    private fun registerActivityStop() {
        // Decrementing before the check makes the last stop, from 1 to 0, trigger the close event.
        runningActivities--
        if (runningActivities == 0) {
            Logging.log(TAG, "No alive activities")
            Mixpanel.trackEvent(EVENT_APP_CLOSED)
        }
    }
}
