package com.renratia.broadcast

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.renratia.Logging

/**
 * On the Ziosk platform the tablet broadcasts a reset when a guest leaves; the game activity then
 * finishes, so the next guest starts afresh.
 */
class ZioskResetReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_RESET = "com.ziosk.action.RESET"
        private val TAG = ZioskResetReceiver::class.java.simpleName
    }

    private var activity: Activity? = null

    fun start(activity: Activity) {
        Logging.log(TAG, "start()")
        this.activity = activity
        // From Tiramisu a runtime receiver must declare whether other apps may send to it. It is
        // exported here so the platform's reset gets through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, IntentFilter(ACTION_RESET), Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(this, IntentFilter(ACTION_RESET))
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logging.log(TAG, "onReceive(${intent.action}) -> finishing")
        activity?.let {
            // Unregistered on the first reset, so start must be called again to catch the next
            // one.
            it.unregisterReceiver(this)
            it.finish()
        }
        activity = null
    }
}
