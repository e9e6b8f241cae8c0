/*
 * Shows and hides one settings icon pinned to the top-right of an activity's root container, with
 * taps forwarded to Unity. The first show call builds the ImageView on the UI thread and attaches
 * it. Later calls only make that view visible again. hide sets it to GONE instead of removing it,
 * so both methods share the one instance held in tile.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.util.TypedValue

import com.renratia.Logging
import com.renratia.R
import com.renratia.extensions.getRootContainer
import com.renratia.utils.UnityMessenger
import com.renratia.view.Tile

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class SettingsTile: Tile() {
    private val TAG = SettingsTile::class.java.simpleName

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        launch(UI) {
            Logging.log(TAG, "show() -> Adding tile to root view.")
            // The view is built and attached only while tile is null, so repeated show calls never
            // add a second icon.
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")
                tile = ImageView(activity)
                // Position tile
                val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // applyDimension converts 10dp to pixels for the screen density, e.g. density 2.0
                // gives 20px, and toInt drops any fraction.
                val margin = (TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10f, activity.resources.displayMetrics
                )).toInt()
                params.setMargins(margin, margin, margin, margin)
                params.gravity = Gravity.TOP or Gravity.RIGHT
                tile!!.layoutParams = params
                // Style settings tile
                val settingsIconPadding = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4f, activity.resources.displayMetrics).toInt()
                tile!!.setPadding(settingsIconPadding, settingsIconPadding, settingsIconPadding, settingsIconPadding)
                tile!!.scaleType = ImageView.ScaleType.CENTER
                tile!!.setBackgroundColor(Color.TRANSPARENT)
                tile!!.setImageResource(R.drawable.settings)
                // Define OnClick action
                tile!!.setOnClickListener {
                    // A tap reaches Unity only when more than clickThreshold milliseconds have
                    // passed since lastClick and isEnabled is true.
                    if (System.currentTimeMillis() - lastClick > clickThreshold && isEnabled) {
                        UnityMessenger.sendMessage("TocaGrowTool", "OnSettingsTap", "OK")
                    }
                }
                activity.getRootContainer().addView(tile)
                Logging.log(TAG, "Tile added to tileContainer.")
            }
            tile!!.visibility = View.VISIBLE
            Logging.log(TAG, "show() -> Calling animate. Current dimensions h: ${tile!!.height}, w: ${tile!!.width}")
        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // The visibility check runs on the calling thread, so no coroutine is launched when the
        // tile is already hidden.
        if (tileIsVisible(activity)) {
            launch(UI) {
                tile?.visibility = View.GONE
            }
        }
    }
}
