/*
 * Extension helpers on Activity that read the activity's manifest meta-data, find a container view
 * inside the content frame, show AlertDialogs and toasts, and test an orientation against the
 * preferred screen orientation. The rootContainer property only forwards to getRootContainer, and
 * supportsOrientation builds on getScreenOrientation, which delegates to ScreenOrientationManager.
 */
package com.renratia.extensions

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.ViewUtil

fun Activity.getMetaData(): Bundle? {
    return try {
        // Looks up this activity's own manifest entry by componentName; a NameNotFoundException is
        // logged and turned into null, and metaData itself is null when the entry declares no
        // meta-data.
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
    } catch (e: PackageManager.NameNotFoundException) {
        Logging.logErrorWithException("Activity.getMetaData", "Exception while fetching metadata", e)
        null
    }
}

fun Activity.getRootContainer(): ViewGroup {
    // Starts from the platform content frame, asks ViewUtil for a leaf view below it and returns
    // that leaf's parent; the cast throws ClassCastException if that parent is not a ViewGroup.
    val rootContainer = findViewById<View>(android.R.id.content) as ViewGroup
    return ViewUtil.getLeafView(rootContainer).parent as ViewGroup
}

/**
 * The JvmName keeps this getter from compiling to getRootContainer, which would clash on the JVM
 * with the extension function of the same name.
 */
val Activity.rootContainer: ViewGroup @JvmName("rootContainer") get() = getRootContainer()

/**
 * Not cancelable by default, so the user has to pick one of the two buttons; each lambda runs only
 * on its own button's click.
 */
fun Activity.alertYesOrNo(title: String?, message: String, yesLabel: String, onYes: () -> Unit,
                          noLabel: String, onNo: () -> Unit, cancelable: Boolean = false, theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(yesLabel) { _, _ ->
                onYes()
            }
            .setNegativeButton(noLabel) { _, _ ->
                onNo()
            }
            .create()
            .show()
}

fun Activity.alertNeutral(title: String, message: String, buttonLabel: String, onClick: () -> Unit, cancelable: Boolean = false, theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNeutralButton(buttonLabel) { _, _ ->
                onClick()
            }.create().show()
}

fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) =
        Toast.makeText(this, message, duration).show()

fun Activity.getScreenOrientation(): ScreenOrientationManager.ScreenOrientation {
    return ScreenOrientationManager.getPreferredScreenOrientation(this)
}

fun Activity.supportsOrientation(orientation: Int): Boolean {
    val preferredOrientation = getScreenOrientation()
    // For example, ORIENTATION_LANDSCAPE with a preferred SENSOR_PORTRAIT gives false, while any
    // other value such as ORIENTATION_UNDEFINED falls to else and gives true.
    return when (orientation) {
        Configuration.ORIENTATION_PORTRAIT -> {
            preferredOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR ||
            preferredOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR_PORTRAIT ||
            preferredOrientation == ScreenOrientationManager.ScreenOrientation.PORTRAIT
        }
        Configuration.ORIENTATION_LANDSCAPE -> {
            preferredOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR ||
            preferredOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE
        }
        else -> true
    }
}
