/*
 * Shows a downloaded promotional image as a tile in the bottom-right corner of an activity's root
 * container, sliding it up with a Rebound spring, and slides it back below the bottom edge on
 * hide. show claims isShowingTile, creates the ImageView once, fetches the bitmap on CommonPool
 * and hands it to remeasure. remeasure positions the tile and waits for a laid-out pre-draw pass
 * before calling animate. animate reuses a single TileAnimationSpring listener and drives one
 * shared spring. Calling hide while a download is pending clears isShowingTile, so show discards
 * the bitmap; a failed download leaves the tile GONE.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.facebook.rebound.SpringSystem
import com.renratia.Logging
import com.renratia.extensions.rootContainer
import com.renratia.utils.TileAnimationSpring
import com.renratia.utils.UnityMessenger
import com.renratia.utils.ViewUtil
import com.renratia.view.Tile

import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class PromoTile : Tile()
{
    val TAG = PromoTile::class.java.simpleName
    /**
     * True below KitKat; only forwarded to TileAnimationSpring.
     */
    private val legacyFrameLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT

    /**
     * Set while a download is pending and cleared on every outcome of show's coroutine.
     */
    private val isLoadingImage = AtomicBoolean(false)
    private val isShowingTile = AtomicBoolean(false)

    private val springSystem = SpringSystem.create()
    private val spring = springSystem.createSpring()
    private var springListener: TileAnimationSpring? = null

    fun show(url: String, activity: Activity)
    {
        Logging.log(TAG, "show($url)")
        setEnabled(true, activity)

        // Returns early if a show is already in progress or the tile is on screen, so repeated
        // calls start no second download.
        if (isShowingTile.get() || tileIsVisible(activity))
        {
            Logging.log(TAG, "show() -> wont show tile. isShowingTile = $isShowingTile")
            return
        }

        // Set before the coroutine is launched, so a second show call arriving before the
        // coroutine runs is already rejected.
        isShowingTile.set(true)

        launch(UI)
        {
            // The tile is built once per instance and reused; alpha 0 keeps it invisible until
            // remeasure sets alpha to 1.
            if (tile == null)
            {
                Logging.log(TAG, "show() -> Initializing tile")
                tile = ImageView(activity)
                tile!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                tile!!.scaleType = ImageView.ScaleType.CENTER
                tile!!.setBackgroundColor(Color.TRANSPARENT)
                tile!!.alpha = 0f

                tile!!.setOnClickListener()
                {
                    // Taps are forwarded only while canBeClicked() allows them.
                    if (canBeClicked())
                    {
                        UnityMessenger.sendMessage("TocaGrowTool", "OnPromoTap", "OK")
                    }
                }
                activity.rootContainer.addView(tile)
            }

            isLoadingImage.set(true)

            try
            {
                // The download runs on CommonPool, and await suspends this UI coroutine without
                // blocking the main thread.
                val bm = async(CommonPool) { downloadImage(url) }.await()
                // isShowingTile is false here only if hide ran during the download; the bitmap is
                // then dropped and never shown.
                if (!isShowingTile.get())
                {
                    isShowingTile.set(false)
                    isLoadingImage.set(false)
                }
                else
                {
                    isLoadingImage.set(false)
                    tile?.setImageBitmap(bm)
                    remeasure(bm.width, bm.height, activity)
                }
            }
            catch (ex: Exception)
            {
                // Any exception from URL parsing, opening the stream or decoding ends up here.
                Logging.log(TAG, "show() -> Failed to download image for url: $url. Exception: ${ex.message}")
                isShowingTile.set(false)
                isLoadingImage.set(false)
                tile?.visibility = View.GONE
            }
        }
    }

    fun hide(activity: Activity)
    {
        Logging.log(TAG, "hide()")
        isShowingTile.set(false)

        if (!tileIsVisible(activity))
            return

        launch(UI)
        {
            // Slides from the tile's current y to the container height, which places the tile's
            // top edge on the bottom edge.
            animate(tile!!.y.toInt(), ViewUtil.getViewDimension(activity.rootContainer).y, activity)
        }
    }

    private fun animate(startY: Int, endY: Int, activity: Activity)
    {
        Logging.log(TAG, "Preparing to animate Promotile from $startY to $endY")
        activity.runOnUiThread()
        {
            try
            {
                // The listener is created on the first animation; later calls only move its
                // endpoints.
                if (springListener == null)
                {
                    springListener = TileAnimationSpring(tile, startY, endY, legacyFrameLayout);
                }
                else
                {
                    springListener!!.setStartAndEndY(startY, endY);
                }

                tile!!.y = startY.toFloat()

                // Moving up, as with startY 1920 and endY 1720, runs the spring from 1.0 to 0.0;
                // moving down runs it from 0.0 to 1.0.
                spring.currentValue = if(startY > endY) 1.0 else 0.0
                spring.addListener(springListener!!)
                spring.endValue = if(startY > endY) 0.0 else 1.0
            }
            catch (e: Exception)
            {
                Logging.logErrorWithException(TAG, "Exception while animating. ${e.message}", e)
            }
        }
    }

    private fun remeasure(bitmapW: Int, bitmapH: Int, activity: Activity)
    {
        Logging.log(TAG, "remeasure($bitmapW, $bitmapH)")
        if(tile == null)
            return

        val screenDimensions = ViewUtil.getViewDimension(activity.rootContainer)

        tile!!.layoutParams.height = bitmapH
        tile!!.layoutParams.width = bitmapW

        // Counts pre-draw passes that see no size yet.
        val count = AtomicInteger(0)
        tile!!.visibility = View.VISIBLE
        tile!!.alpha = 1f
        // Anchors the tile bottom-right; a 1080x1920 container and a 300x200 bitmap give x 780 and
        // y 1720.
        tile!!.x = (screenDimensions.x - bitmapW).toFloat()
        tile!!.y = (screenDimensions.y - bitmapH).toFloat()

        tile!!.bringToFront()

        // Starts the slide-in animation on the first pre-draw pass with the tile laid out
        tile!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener
        {
            override fun onPreDraw(): Boolean
            {
                if (tile!!.width <= 0 || tile!!.height <= 0)
                {
                    Logging.log(TAG, "onPreDraw #$count. Still no height on tile.")
                    count.incrementAndGet()
                    if (count.get() > 1000)
                    {
                        tile!!.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // Waits for a later pass that has the tile's size.
                    return true
                }

                // Reached only once the tile has a size; after more than 1000 empty passes the
                // listener is dropped without a slide-in.
                tile!!.viewTreeObserver.removeOnPreDrawListener(this)
                Logging.log(TAG, "In preDraw. Window x: ${screenDimensions.x}, y: ${screenDimensions.y}. Tile x: ${tile!!.x}, y: ${tile!!.y}, w: ${tile!!.width}, h: ${tile!!.height}")

                // The tile starts just below the visible area and ends flush with the bottom; with
                // height 200 in a 1920-high container it runs from 1920 to 1720.
                val startY = screenDimensions.y
                val endY = screenDimensions.y - tile!!.height
                Logging.log(TAG, "Calling animate($startY, $endY)")
                animate(startY, endY, activity)
                return true
            }
        })
    }

    /**
     * Despite being a suspend function, this performs blocking network I/O, so show calls it on
     * CommonPool rather than on the UI thread.
     */
    suspend fun downloadImage(urlString: String): Bitmap
    {
        Logging.log(TAG, "downLoadImage($urlString)")
        val url = URL(urlString)
        Logging.log(TAG, "downLoadImage -> URL object created: $url")

        // Blocks the calling thread until the stream is read; the stream is closed afterwards.
        val bm = url.openStream().use { BitmapFactory.decodeStream(it) }
        Logging.log(TAG, "downloadImage -> Bitmap fetched!")
        return bm
    }
}
