/*
 * Hosts the Unity player as a full-screen activity and relays Android lifecycle, input, audio
 * focus, orientation and system-UI changes to the player and to EventBus subscribers. onCreate
 * builds the player, makes its view the content, lays an opaque white overlay on top that stays
 * until a RemoveOverlayEvent arrives, and requests audio focus. onPause and onResume pause and
 * resume the player and release and regain focus. The stopping flag, true between onPause and
 * onResume, decides whether focus and orientation changes reach Unity and whether immersive mode
 * is restored. Other code drives pausing, the cross-promo tiles and back-button handling through
 * events and a setter.
 */
package com.renratia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.wanzhuan.Wanzhuan
import com.renratia.Logging
import com.renratia.NativeBridge
import com.renratia.TocaConfiguration
import com.renratia.broadcast.ZioskResetReceiver
import com.renratia.crosspromo.GrownupsTile
import com.renratia.crosspromo.PromoTile
import com.renratia.crosspromo.SettingsTile
import com.renratia.events.Events
import com.renratia.extensions.supportsOrientation
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.TerriblyHackyFixes
import com.renratia.utils.UnityMessenger
import com.renratia.utils.ViewUtil
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class RenraTiaGameActivity : RenraTiaBaseActivity(), SessionTrackedActivity {

    companion object {
        /**
         * Intent extra key that recheckPermissions sets to true when it sends the user to
         * RenraTiaMainActivity.
         */
        val ARGS_SKIP_INIT = "SKIP_INITIALISATION"
        private val TAG = RenraTiaGameActivity::class.java.simpleName
    }

    /**
     * When set, it sees the back key first in onKeyUp and onBackPressed; null leaves back handling
     * to Unity or the system.
     */
    private var backButtonListener: BackButtonListener? = null
    /**
     * Set at the start of onPause and cleared in onResume; while true, window focus and
     * orientation changes are not forwarded to Unity and immersive mode is not re-enabled.
     */
    private var stopping: Boolean = false
    private var zioskResetReceiver: ZioskResetReceiver? = null
    /**
     * Lazy, so the system service is only looked up on the first focus request, when the activity
     * already has a context.
     */
    private val mAudioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Cleared by PauseUnityEvent so that onResume leaves the player paused; set again by
     * ResumeUnityEvent.
     */
    private var shouldResumeUnity = true
    private val settings = SettingsTile()
    private val promo = PromoTile()
    private val grownups = GrownupsTile()
    /**
     * Lazy because View(this) needs the activity as its context; the same instance is added in
     * addOverlay and removed in removeOverlay.
     */
    private val overlay: View by lazy { View(this) }

    /**
     * Audio focus gain is reported to Unity as AUDIOFOCUS_GAIN; permanent, transient and duckable
     * losses are all reported as AUDIOFOCUS_LOSS, and any other code is ignored.
     */
    private val mAudioFocusListener = AudioManager.OnAudioFocusChangeListener {
        focusChange ->
        Logging.log(TAG, "onAudioFocusChangeListener: " + focusChange)
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_GAIN")
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {

                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_LOSS")
                // Focus is then held by nobody until the next requestAudioFocus, which only
                // onCreate and onResume call.
                abandonAudioFocus()
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")
        // Runs before the player exists; if a permission was revoked it starts the main activity,
        // but this activity still finishes its own creation.
        recheckPermissions()
        ScreenOrientationManager.setScreenOrientation(this)
        // Seeds the value that onConfigurationChanged compares against, so only a real orientation
        // change is acted on.
        lastOrientation = resources.configuration.orientation

        // Registered before the overlay and player exist so overlay, pause/resume and cross-promo
        // events can arrive; onDestroy unregisters.
        EventBus.getDefault().register(this)

        mUnityPlayer = UnityPlayer(this)

        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // A reset receiver is started for one platform value only.
        if (TocaConfiguration.Platform.Ziosk == TocaConfiguration.platform) {
            zioskResetReceiver = ZioskResetReceiver()
            zioskResetReceiver!!.start(this)

        }

        super.onCreate(savedInstanceState)

        window.takeSurface(null)
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        // 16-bit pixel format for the window surface.
        window.setFormat(PixelFormat.RGB_565)
        window.setBackgroundDrawableResource(android.R.color.white);

        // Reads gles_mode from the player's settings, defaulting to 1 when absent, and passes it
        // to init.
        val glesMode = mUnityPlayer!!.getSettings().getInt("gles_mode", 1)
        mUnityPlayer!!.init(glesMode, false)

        val playerView = mUnityPlayer!!.view
        playerView.setBackgroundColor(resources.getColor(android.R.color.white))
        playerView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        this.setContentView(playerView)

        // keep the screen on
        if (TocaConfiguration.platform == TocaConfiguration.Platform.Panasonic || TocaConfiguration.platform == TocaConfiguration.Platform.Thales)
            // Only two platform values keep the screen on.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        playerView.requestFocus()

        // Must come after setContentView, since addOverlay finds the player's view in the
        // hierarchy to attach the overlay beside it.
        addOverlay()
        SetupUiChangeListener()

        AnalyticsSessionTracker.init(this)
        // Focus is asked for here and on every onResume and given up on every onPause.
        requestAudioFocus()
        TerriblyHackyFixes.viewOverlayAlphaBug(this)

        Wanzhuan.onCreate(this)
    }

    /**
     * Sizes the overlay to WRAP_CONTENT at the top centre, opaque white, then adds it from a UI
     * coroutine as a sibling of the deepest view ViewUtil finds, so it is drawn after, and above,
     * the player view.
     */
    private fun addOverlay() {
        Logging.log(TAG, "addOverlay()")
        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutParams.setMargins(0, 0, 0, 0)
        overlay.setPadding(0, 0, 0, 0)
        overlay.setBackgroundColor(Color.WHITE)
        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        overlay.alpha = 1f
        overlay.layoutParams = layoutParams

        // Runs on the main thread after the current call returns, so the hierarchy set up in
        // onCreate is complete.
        launch(UI) {
            Logging.log(TAG, "addOverlay() -> Adding overlay view")
            val root = ViewUtil.getRootContainer(this@RenraTiaGameActivity)
            val topMostView = ViewUtil.getLeafView(root)

            (topMostView.parent as ViewGroup).addView(overlay)
            Logging.log(TAG, "addOverlay() -> Overlay view added")
        }
    }

    /**
     * Finds the parent the same way addOverlay does and removes the overlay there;
     * ViewGroup.removeView does nothing when the view is not among its children.
     */
    @Subscribe
    fun removeOverlay(event: Events.RemoveOverlayEvent) {
        try {
            Logging.log(TAG, "removeOverlay()")

            launch(UI) {
                val root = ViewUtil.getRootContainer(this@RenraTiaGameActivity)
                val topMostView = ViewUtil.getLeafView(root)

                val parent = topMostView.parent as ViewGroup
                parent.removeView(overlay)
                Logging.log(TAG, "removeOverlay() -> Overlay removed")
            }
        } catch (e: Exception) {
            Logging.log(TAG, "removeOverlay() -> An exception was thrown while removing overlay")
        }
    }

    override fun onStart() {
        Logging.log(TAG, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        Logging.log(TAG, "onStop()")
        super.onStop()
    }

    /**
     * DESTROY is posted while this activity is still registered, then it unregisters; the player
     * is quit after super.onDestroy.
     */
    override fun onDestroy() {
        Logging.log(TAG, "onDestroy()")
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        super.onDestroy()
        Logging.log(TAG, "onDestroyAfterSuper()")

        mUnityPlayer!!.quit()
        Wanzhuan.onDestroy(this)
    }

    /**
     * stopping is set first so that focus and orientation callbacks during the pause are not sent
     * to Unity; then the player pauses, cached analytics are flushed with any exception logged and
     * swallowed, focus is released and PAUSE is posted.
     */
    override fun onPause() {
        stopping = true;
        mUnityPlayer!!.pause()

        try {
            Mixpanel.sendCachedData()
        } catch (e: Exception) {
            Log.i("spx", " spxed " + e.message + " \n ")
        }

        abandonAudioFocus()

        Logging.log(TAG, "onPause()")
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))

        // When finishing, the player is quit here instead of waiting for onDestroy.
        if (isFinishing)
            mUnityPlayer!!.quit()

        super.onPause()
        Wanzhuan.onPause(this)
    }

    /**
     * Reapplies the screen orientation, posts RESUME to EventBus and the native bridge before
     * super, regains focus and immersive mode, and resumes the player unless a PauseUnityEvent is
     * still in force.
     */
    @SuppressLint("InlinedApi")
    override fun onResume() {
        Logging.log(TAG, "onResume()")
        stopping = false;
        ScreenOrientationManager.setScreenOrientation(this)

        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
        NativeBridge.onLifecycleEvent(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
        super.onResume()
        Wanzhuan.onResume(this)

        requestAudioFocus()
        ViewUtil.enableImmersive(this)

        // If Unity was paused explicitly, don't resume it here
        if (shouldResumeUnity) {
            mUnityPlayer!!.resume()
        }
    }

    /**
     * Runtime permissions exist only from API 23, so older versions skip the check.
     */
    fun recheckPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                val info = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_PERMISSIONS)

                // orEmpty covers an app that requests no permissions; any stops at the first
                // permission that checks as denied, e.g. one revoked from settings since launch.
                val hasPermissionsChanged =
                        info.requestedPermissions.orEmpty().any { permission ->
                            PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, permission)
                        }

                if (hasPermissionsChanged) {
                    Logging.log(TAG, "Permissions has been ungranted")
                    val intent = Intent(this, RenraTiaMainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    intent.putExtra(ARGS_SKIP_INIT, true)
                    startActivity(intent)
                } else {
                    Logging.log(TAG, "No change in permissions, carry on....")
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
    }

    /**
     * The flag is set at once so a following onResume will not resume the player; the pause itself
     * is moved to the UI thread because the event may be delivered on the posting thread.
     */
    @Subscribe
    fun pauseUnity(ignored: Events.PauseUnityEvent) {
        Logging.log(TAG, "PauseUnityEvent published")
        shouldResumeUnity = false
        runOnUiThread {
            mUnityPlayer!!.pause()
        }
    }

    @Subscribe
    fun resumeUnity(ignored: Events.ResumeUnityEvent) {
        Logging.log(TAG, "ResumeUnityEvent published")
        shouldResumeUnity = true
        runOnUiThread { mUnityPlayer!!.resume() }
    }

    /**
     * -1 until onCreate records the real orientation.
     */
    var lastOrientation = -1

    override fun onConfigurationChanged(newConfig: Configuration) {

        // The log text is built only when debugging is enabled; layoutDirection is appended only
        // above JELLY_BEAN.
        if (Logging.isDebuggingEnabled()) {
            var logMessage = "onConfigurationChanged(). newConfig=" +
                    "densityDpi: " + newConfig.densityDpi +
                    ", navigation: " + newConfig.navigation +
                    ", mcc: " + newConfig.mcc + ", mnc: " + newConfig.mnc +
                    ", orientation: " + newConfig.orientation +
                    ", screenLayout: " + newConfig.screenLayout +
                    ", uiMode: " + newConfig.uiMode + ", screenHeightDp: " +
                    newConfig.screenHeightDp + ", screenWidthDp: " +
                    newConfig.screenWidthDp + ", fontScale: " +
                    newConfig.fontScale

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                logMessage += " layoutDirection: " + newConfig.layoutDirection
            }
            Logging.log(TAG, logMessage)
        }

        // E.g. portrait to a supported landscape: the new value is recorded, the event posted and
        // Unity told unless stopping. An unsupported orientation leaves lastOrientation unchanged,
        // and a change with the same orientation, such as a size change, is ignored.
        if (lastOrientation != newConfig.orientation && supportsOrientation(newConfig.orientation)) {
            lastOrientation = newConfig.orientation
            EventBus.getDefault().post(Events.OnConfigurationChangedEvent(newConfig))
            if (!stopping) {
                Logging.log(TAG, "Will send onconfigurationchanged to Unity")
                mUnityPlayer?.configurationChanged(newConfig)
            } else {
                Logging.log(TAG, "Will not send onconfigurationchanged to Unity")
            }
        }

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Regaining focus while running re-enables immersive mode; the focus change is forwarded to
     * Unity only when not stopping.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logging.log(TAG, "onWindowFocusChanged($hasFocus)")
        if (hasFocus && !stopping) {
            Logging.log(TAG, "Has focus, is not stopping. Will enableImmersive again")

            ViewUtil.enableImmersive(this)
        }
        super.onWindowFocusChanged(hasFocus)

        if (!stopping) {
            Logging.log(TAG, "Forwarding windowFocusChanged($hasFocus) to unity")
            mUnityPlayer!!.windowFocusChanged(hasFocus)
        } else {
            Logging.log(TAG, "Stopping, will not forward windowFocusChanged($hasFocus) to unity")
        }
    }

    /**
     * Every key down, back included, goes straight to Unity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Logging.log(TAG, "onKeyDown()")
        return mUnityPlayer!!.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        // A listener returning true consumes the back key; false or no listener lets Unity handle
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logging.log(TAG, "onKeyUp($keyCode, ${event.action}) -> Back button hit")
            if (backButtonListener?.onBackButtonPressed() ?: false) {
                Logging.log(TAG, "Forwarding backbutton listener")
                return true
            }
        }

        return mUnityPlayer!!.onKeyUp(keyCode, event)
    }

    /**
     * Touch and generic motion events go to Unity, and its result is returned as the handled flag.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return mUnityPlayer!!.injectEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        return mUnityPlayer!!.injectEvent(event)
    }

    /**
     * ACTION_MULTIPLE events are injected into Unity directly; all others take normal dispatch,
     * which reaches onKeyDown and onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event != null && KeyEvent.ACTION_MULTIPLE == event.action) {
            mUnityPlayer!!.injectEvent(event)
        } else super.dispatchKeyEvent(event)
    }


    /**
     * With a listener set its return value is ignored here and the system back action never runs.
     */
    override fun onBackPressed() {
        Logging.log(TAG, "onBackPressed")

        if (backButtonListener != null) {
            backButtonListener!!.onBackButtonPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every system-UI visibility change posts OnUIChangedEvent; when the fullscreen bit is
     * cleared, e.g. visibility 0 after a swipe, immersive mode is restored on KitKat and above
     * unless stopping.
     */
    private fun SetupUiChangeListener() {
        Logging.log(TAG, "SetupUiChangeListener")
        // Called when the system UI visibility changes. If the fullscreen flag
        // has been cleared, immersive mode is enabled again.
        val decorView = window.decorView
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            Logging.log(TAG, "SetupUiChangeListener.onSystemUiVisibilityChange: " + visibility)
            EventBus.getDefault().post(Events.OnUIChangedEvent())

            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Logging.log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again")
                if (!stopping) {
                    ViewUtil.enableImmersive(this@RenraTiaGameActivity)
                }
            }
        }
    }

    /**
     * True only when focus is granted; any exception is logged and reported as false.
     */
    private fun requestAudioFocus(): Boolean {

        try {
            return mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (e: Exception) {
            Logging.logError(TAG, "Exception while requesting Audio Focus.", e)
            return false
        }
    }

    /**
     * True only when the release is granted; an exception is logged and falls through to false.
     */
    private fun abandonAudioFocus(): Boolean {

        try {
            return mAudioManager.abandonAudioFocus(mAudioFocusListener) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (e: Exception) {
            Logging.logError(TAG, "Exception while abandoning Audio Focus.", e)
        }

        return false
    }

    /**
     * Applies each action/visible pair in turn; ENABLE sets the enabled state of all three tiles
     * to the same flag, and PROMO uses the event's url when showing.
     */
    @Subscribe
    fun onCrossPromoEvent(event: Events.CrossPromoEvent) {
        for ((action, visible) in event.actions) {
            when (action) {
                Events.CrossPromoAction.SETTINGS -> if (visible) settings.show(this) else settings.hide(this)
                Events.CrossPromoAction.PROMO -> if (visible) promo.show(event.url, this) else promo.hide(this)
                Events.CrossPromoAction.GROWNUPS -> if (visible) grownups.show(this) else grownups.hide(this)
                Events.CrossPromoAction.ENABLE -> {
                    settings.setEnabled(visible, this)
                    promo.setEnabled(visible, this)
                    grownups.setEnabled(visible, this)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logging.log(TAG, "onRequestPermissionsResult($requestCode, $permissions, grantResults")
    }

    /**
     * Passing null clears the listener and restores default back handling.
     */
    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    interface BackButtonListener {
        /**
         * Return true if you want to override the back button action
         * @return boolean whether or not to override the back button event
         */
        fun onBackButtonPressed(): Boolean
    }
}
