/*
 * Checks the app's manifest permissions and asks for the denied ones through the activity. The
 * answers come back as bus events posted by the base activity. If all are granted it checks again;
 * a refusal shows an alert whose button opens the app's settings, and returning from there checks
 * again. It reports PermissionsComplete to the host once nothing is denied. It listens on the bus
 * only between attach and detach.
 */
package com.renratia.activity.tasks

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import com.renratia.Logging
import com.renratia.R
import com.renratia.events.Events
import com.renratia.extensions.alertNeutral
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Asks for the app's requested permissions that are denied, and reports PermissionsComplete once
 * all are granted. A refusal is explained, and the app's settings screen is opened to grant them.
 */
class PermissionsFragment : Fragment() {

    companion object {
        val TAG: String = PermissionsFragment::class.java.simpleName
        private const val REQUEST_PERMISSIONS = 1
        private const val REQUEST_SETTINGS = 2
    }

    private var mListener: OnFragmentResultListener? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement the listener; otherwise this cast throws.
        mListener = context as OnFragmentResultListener
        // Results reach this fragment only as bus events, because the request is made on the
        // activity.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        mListener = null
        super.onDetach()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // At this point activity is available for the package and permission calls.
        checkPermissions()
    }

    private fun checkPermissions() {
        val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions is null when the manifest declares none; orEmpty then yields an
        // empty list, and the task completes at once.
        val denied = info.requestedPermissions.orEmpty().filter { permission ->
            PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity, permission)
        }

        if (denied.isEmpty()) {
            Logging.log(TAG, "All permissions granted")
            mListener?.onFragmentComplete(PermissionsComplete())
        } else {
            Logging.log(TAG, "Requesting $denied")
            // Request code 1 is how the bus handler picks out this request's results.
            activity.requestPermissions(denied.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }

    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        // Results of other permission requests made through the activity are ignored.
        if (event.requestCode != REQUEST_PERMISSIONS) return

        // An interrupted request returns empty results, which count as all granted here; the
        // recheck then asks again for anything still denied.
        if (event.grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            checkPermissions()
        } else {
            Logging.log(TAG, "Permissions refused, explaining")
            activity.alertNeutral(getString(R.string.permissions_title), getString(R.string.permissions_message),
                    getString(R.string.permissions_button), {
                val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.packageName, null))
                // The settings screen's return arrives as an OnActivityResultEvent with code 2.
                activity.startActivityForResult(settings, REQUEST_SETTINGS)
            })
        }
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        // The result code is not used; the recheck decides, asking again if the user came back
        // without granting.
        if (event.requestCode == REQUEST_SETTINGS) {
            checkPermissions()
        }
    }
}
