/*
 * Shows and hides a tappable image pinned to the top-left of the activity's root container, and
 * reports taps to Unity. show builds the ImageView on its first call, attaches it, and after that
 * only makes it visible. hide sets it GONE. Both methods check tileIsVisible on the calling
 * thread, then do the view work in a coroutine on the UI dispatcher.
 */
package com.renratia.crosspromo

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.getRootContainer
import com.renratia.utils.UnityMessenger
import com.renratia.view.Tile

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class GrownupsTile : Tile() {
    private val TAG = GrownupsTile::class.java.getSimpleName()

    @SuppressLint("RtlHardcoded")
    fun show(activity: Activity) {
        Logging.log(TAG, "show()")

        // The check runs before the coroutine, so the visibility change happens later on the UI
        // thread, where Android views must be touched.
        if (!tileIsVisible(activity))
        {
            launch(UI) {
                Logging.log(TAG, "show() -> Adding tile to root view.")

                // Initialize tile in first call
                if (tile == null) {
                    Logging.log(TAG, "show() -> Initializing tile")

                    // Once tile is non-null it stays set, so the view is added to the root only
                    // once and later show calls reuse it.
                    tile = ImageView(activity)
                    val p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // applyDimension multiplies dp by screen density, so 10dp at density 2.0 gives
                    // 20px; toInt truncates any fraction.
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, activity.resources.displayMetrics).toInt()
                    p.setMargins(margin, margin, margin, margin)
                    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, activity.resources.displayMetrics).toInt()
                    tile!!.setPadding(padding, padding, padding, padding)
                    p.gravity = Gravity.TOP or Gravity.LEFT
                    tile!!.setLayoutParams(p)
                    tile!!.setScaleType(ImageView.ScaleType.CENTER)
                    tile!!.setBackgroundColor(Color.TRANSPARENT)
                    // The Nextbook platform gets forparents_jp, and every other platform gets
                    // forgrownups.
                    tile!!.setImageResource(if (TocaConfiguration.Platform.Nextbook == TocaConfiguration.platform) R.drawable.forparents_jp else R.drawable.forgrownups)
                    // Taps within clickThreshold ms of lastClick, or while the tile is disabled,
                    // send nothing to Unity.
                    tile!!.setOnClickListener { if (System.currentTimeMillis() - lastClick > clickThreshold && this@GrownupsTile.isEnabled) {
                        UnityMessenger.sendMessage("TocaGrowTool", "OnParentsTap", "OK")
                    } }

                    val root = activity.getRootContainer()
                    root.addView(tile)
                }

                Logging.log(TAG, "Calling parents tile animate(). Tiles current dimensions. h: ${tile!!.getHeight()}, w: ${tile!!.getWidth()}")

                tile!!.visibility = View.VISIBLE
            }
        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")

        if (tileIsVisible(activity))
        {
            launch(UI) {
                // GONE, unlike INVISIBLE, frees the tile's layout space until show sets it VISIBLE
                // again.
                tile!!.visibility = View.GONE
            }
        }
    }
}
