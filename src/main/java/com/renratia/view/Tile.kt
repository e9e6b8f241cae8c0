/*
 * Base class for image tiles with an enabled flag and a click debounce. Clicks are accepted only
 * when enabled and more than clickThreshold has passed since lastClick. setEnabled dims the view
 * on the UI thread.
 */
package com.renratia.view

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.utils.ViewUtil

abstract class Tile {

    var tile: ImageView? = null
    var isEnabled = true
        protected set
    var lastClick = System.currentTimeMillis()
        protected set
    /**
     * In milliseconds, compared against differences of System.currentTimeMillis.
     */
    val clickThreshold = 1000

    protected fun tileIsVisible(activity:Activity):Boolean {

        return when {
            tile == null -> false
            // The tile counts as visible only when its top y is less than the y of the root
            // container's dimension from ViewUtil.
            tile!!.visibility == View.VISIBLE && tile!!.y < ViewUtil.getViewDimension(ViewUtil.getRootContainer(activity)).y -> true
            else -> false
        }
    }

    /**
     * Accepting a click updates lastClick. With lastClick at 10000, a click at 10800 gives 800,
     * which is refused. A click at 11001 is accepted and sets lastClick to 11001. Clicks within
     * the first second after construction are refused.
     */
    fun canBeClicked() =
            if(System.currentTimeMillis() - lastClick > clickThreshold && isEnabled) {
                lastClick = System.currentTimeMillis()
                true
            }
            else false

    fun setEnabled(enabled:Boolean, activity:Activity) {
        Logging.log(javaClass.simpleName, "setEnabled($enabled) called.")

        if (tile != null) {
            // The flag changes at once on the calling thread, while the view updates later on the
            // UI thread. With no tile, nothing changes.
            this.isEnabled = enabled

            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    // Disabled tiles are drawn at half opacity.
                    tile!!.alpha = if(enabled) 1F else 0.5F
                    Logging.log(javaClass.simpleName, "Tile enabled: false. Invalidating.")
                    tile!!.invalidate()
                    tile!!.requestLayout()
                }
            })
        }
    }
}
