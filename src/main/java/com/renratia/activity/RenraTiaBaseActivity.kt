package com.renratia.activity

import android.app.Activity
import android.content.Intent
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus

/**
 * Base of the launcher and the game activity: results of activities and permission requests go
 * on the bus, where the task fragments listen for them.
 */
abstract class RenraTiaBaseActivity : Activity() {

    protected var mUnityPlayer: UnityPlayer? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every subscriber on the default bus gets this, so each one must ignore request codes
        // that are not its own.
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The spread copies permissions into a new array, so the event does not share the caller's
        // array.
        EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, arrayOf(*permissions), grantResults))
    }
}
