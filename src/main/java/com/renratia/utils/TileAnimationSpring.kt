package com.renratia.utils

import android.view.View
import android.view.ViewGroup
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring

/**
 * Places a tile between two Y positions as its spring moves: value 0 puts it at the smaller Y (on
 * screen), value 1 at the larger (below the container). Before KitKat the tile is moved by its top
 * margin instead of its y.
 */
class TileAnimationSpring(private val tile: View?, private var startY: Int, private var endY: Int,
                          private val legacyFrameLayout: Boolean) : SimpleSpringListener() {

    fun setStartAndEndY(startY: Int, endY: Int) {
        this.startY = startY
        this.endY = endY
    }

    override fun onSpringUpdate(spring: Spring) {
        val top = Math.min(startY, endY)
        // For example, startY 800, endY 100 and value 0.25 give 100 + 700 × 0.25 = 275. Swapping
        // startY and endY gives the same positions. Overshoot past 0 or 1 moves the tile past the
        // ends.
        val y = top + (Math.max(startY, endY) - top) * spring.currentValue
        if (legacyFrameLayout) {
            (tile?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = y.toInt()
            tile?.requestLayout()
        } else {
            tile?.y = y.toFloat()
        }
    }
}
