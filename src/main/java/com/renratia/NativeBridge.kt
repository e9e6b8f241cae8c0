/*
 * Opens native Android screens from the current Unity activity: a settings activity, a web view
 * and full-screen video players, along with gallery saving and asset copying. Web and video
 * launches are rate-limited by timestamps kept in this singleton. Each launch reports back to
 * Unity through UnityMessenger messages sent to the TocaGrowTool object: an appear message before
 * the view is created, then disappear or completion messages from a listener. Cross-promo toggles
 * are posted as events on the default EventBus. The object also subscribes there for lifecycle
 * events, so a pending confirmation prompt can be dismissed on pause.
 */
package com.renratia

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.support.v7.app.AlertDialog
import com.renratia.activity.TocaSettingsActivity
import com.renratia.events.Events
import com.renratia.events.PausableDialog
import com.renratia.plugin.AndroidGallery
import com.renratia.utils.FileManager
import com.renratia.utils.UnityMessenger
import com.renratia.video.VideoPlayer
import com.renratia.video.VideoPlayerProperties
import com.renratia.view.TocaWebView
import com.renratia.view.TocaWebViewProperties
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmOverloads
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object NativeBridge {

    /**
     * Log tag; evaluates to the simple class name, NativeBridge.
     */
    internal val TAG = NativeBridge::class.java.simpleName

    /**
     * Time in epoch milliseconds of the last accepted video launch, shared by
     * PlayMovieWithProperties and PlayMovieAsView, and so by PlayIntroMovie. A launch from any of
     * them blocks the others for VIDEO_LAUNCH_THRESHOLD. Starting at 0 lets the first call
     * through.
     */
    private var lastVideoOpen: Long = 0
    /**
     * Time of the last accepted OpenWebView call. It is set before any confirmation prompt, so
     * even a prompt that is cancelled starts a new WEB_LAUNCH_THRESHOLD window.
     */
    private var lastWebOpen: Long = 0

    /**
     * Minimum gap in milliseconds between accepted web view launches.
     */
    private var WEB_LAUNCH_THRESHOLD: Long = 2000
    private var VIDEO_LAUNCH_THRESHOLD: Long = 1000

    /**
     * Confirmation prompt currently shown by OpenWebView, paired with the callback to send if a
     * pause dismisses it; null when no prompt is pending.
     */
    private var dialog: PausableDialog? = null

    /**
     * A function rather than a single listener, so each web view gets its own listener that
     * captures that call's properties and reports its own callbackDidDisappear name.
     */
    private val webViewListener = fun(webProps: TocaWebViewProperties) =
            object : TocaWebView.TocaWebViewListener {
                override fun onPause() {
                    Logging.log(TAG, "onPause()")
                }

                override fun onResume() {
                    Logging.log(TAG, "onResume()")
                }

                // Sends the caller-chosen disappear method name, so Unity learns that this
                // particular web view is gone.
                override fun onWebViewDestroy() {
                    UnityMessenger.sendMessage("TocaGrowTool", webProps.callbackDidDisappear, "ok")
                    Logging.log(TAG, "dismiss webviewcontroller and call ".plus(webProps.callbackDidDisappear))
                }
            }

    /**
     * Listener for PlayMovieWithProperties. It reports fixed method names to Unity, unlike the web
     * view, which uses caller-supplied names. One shared instance serves every player it is
     * attached to.
     */
    private val playMovieWithPropertiesListener = object : VideoPlayer.VideoPlayerListener {
        override fun onVideoWillDisappear() {
            Logging.log(TAG, "PlayMovieWithProperties -> playerDidClose()")
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")
        }

        override fun onVideoPlaybackComplete() {
            Logging.log(TAG, "PlayMovieWithProperties -> moviePlayer.setCallbacks(..., playbackDidFinish)")
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoPlaybackComplete", "ok")
        }

        override fun onPause() {
            Logging.log(TAG, "PlayMovieWithProperties -> onPause()")
        }

        override fun onResume() {
            Logging.log(TAG, "PlayMovieWithProperties -> onResume()")
        }
    }

    /**
     * Listener for PlayMovieAsView and PlayIntroMovie; it sends the same Unity messages as
     * playMovieWithPropertiesListener and differs only in its log text.
     */
    private val playMovieAsViewListener = object : VideoPlayer.VideoPlayerListener {

        override fun onVideoWillDisappear() {
            Logging.log(TAG, "PlayMovieAsView -> videoDidDisappear")
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")
        }

        override fun onVideoPlaybackComplete() {
            Logging.log(TAG, "PlayMovieAsView -> moviePlayer.setCallbacks(..., playbackDidFinish)")
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoPlaybackComplete", "ok")
        }

        override fun onPause() {
            Logging.log(TAG, "onPause()")
        }

        override fun onResume() {
            Logging.log(TAG, "onResume()")
        }
    }

    /**
     * Receives lifecycle events from EventBus while this object is registered.
     */
    @Subscribe
    fun onLifecycleEvent(event: Events.OnLifecycleEvent) {
        Logging.log(TAG, "onLifecycleEvents($event)")
        when (event.event) {
            Events.Lifecycle.RESUME -> {
                // The isRegistered guard keeps a repeated RESUME from registering the same
                // subscriber twice.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
            }
            // Unregisters on pause, so only a RESUME delivered some other way can register again;
            // while unregistered this method receives no events. A showing Nextbook prompt is
            // dismissed on the UI thread, and its callbackDidDisappear is sent to Unity.
            Events.Lifecycle.PAUSE -> {
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this)
                }

                // Only a visible prompt is handled; a null dialog fails the == true check.
                if (dialog?.dialog?.isShowing == true) {
                    UnityPlayer.currentActivity.runOnUiThread {
                        // The dialog is read again on the UI thread because a button or cancel may
                        // clear it through cleanDialog before this runnable runs; in that case the
                        // let does nothing.
                        dialog?.let {
                            it.dialog.dismiss()
                            // Sends the stored callbackDidDisappear, as the negative button does,
                            // so Unity is told the prompt closed even though no choice was made.
                            UnityMessenger.sendMessage("TocaGrowTool", it.callback, "ok")
                            cleanDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts TocaSettingsActivity from the current Unity activity, passing each argument unchanged
     * as a string extra; the settings JSON is not parsed here. An extra can be read back only
     * under the exact key used here.
     */
    fun ShowSettings(settings: String, growtoolVersion: String, crosspromoMode: String,
                     analyticsMode: String, sdk: String, parentsUrl: String) {
        Logging.log(TAG, "ShowSettings($settings, $growtoolVersion, $crosspromoMode, $analyticsMode, $sdk, $parentsUrl)")

        val activity: Activity = UnityPlayer.currentActivity
        val intent: Intent = Intent(activity, TocaSettingsActivity::class.java)
        intent.putExtra("com.renratia.settings.json", settings)
        intent.putExtra("growtoolVersion", growtoolVersion)
        intent.putExtra("crosspromoMode", crosspromoMode)
        intent.putExtra("analyticsMode", analyticsMode)
        intent.putExtra("sdk", sdk)
        intent.putExtra("parentsUrl", parentsUrl)
        activity.startActivity(intent)
    }

    /**
     * Does nothing but log.
     */
    fun ShowFlightCloseButton() {
        Logging.log(TAG, "ShowFlightCloseButton only implemented on Panasonic branches")
    }

    /**
     * Each of these toggles posts one CrossPromoEvent on the default EventBus, whose map holds a
     * single action mapped to the given flag.
     */
    fun ToggleSettings(visible: Boolean) {
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.SETTINGS to visible)))
    }

    fun ToggleGrownups(visible: Boolean) {
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.GROWNUPS to visible)))
    }

    /**
     * Same as the other toggles, but the event also carries the url.
     */
    fun TogglePromo(visible: Boolean, url: String) {
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.PROMO to visible), url))
    }

    fun ToggleGuiEnabled(enabled: Boolean) {
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.ENABLE to enabled)))
    }

    /**
     * Plays the file through PlayMovieAsView with all color components at 1, start 0 and aspect 0.
     * It shows no close button or media controls, closes on touch and on finish, and sets
     * removeIntroOverview. It shares the video rate limit, so an intro requested within 1000 ms of
     * another video is dropped.
     */
    fun PlayIntroMovie(filename: String) {

        PlayMovieAsView(filename, 1f, 1f, 1f, 1f, 0f, 0,
                false,
                false,
                true, true, false, true)
    }

    /**
     * Drops the prompt reference so onLifecycleEvent will not dismiss or report that prompt again.
     */
    private fun cleanDialog() {
        dialog = null
    }

    /**
     * Builds the properties and tells Unity the web view will appear, then attaches a per-view
     * listener and shows the view on the current Unity activity. The appear message is sent before
     * show is called.
     */
    private fun _openWebView(
            url: String,
            callbackDidAppear: String,
            callbackDidDisappear: String,
            appendHomeButtonParams: Boolean,
            forwardInternalHrefs: Boolean,
            precheckServer: Boolean
    ) {

        val webProps = TocaWebViewProperties.Builder(url)
                .callbackDidAppear(callbackDidAppear)
                .callbackDidDisappear(callbackDidDisappear)
                .appendHomeButtonParameter(appendHomeButtonParams)
                .forwardNonHttpLinks(forwardInternalHrefs)
                .precheckServer(precheckServer)
                .build()

        UnityMessenger.sendMessage("TocaGrowTool", webProps.callbackDidAppear, "ok")

        val webview = TocaWebView()
        webview.setWebViewListener(webViewListener(webProps))

        webview.show(UnityPlayer.currentActivity, webProps, null)
    }

    /**
     * Drops calls that come within WEB_LAUNCH_THRESHOLD of the last accepted one. Example: if the
     * last accepted call was at 10000 ms, a call at 11500 gives 12000 > 11500 and is dropped. A
     * call at 12000 gives 12000 > 12000, which is false, so it proceeds.
     */
    fun OpenWebView(
            url: String,
            callbackDidAppear: String,
            callbackDidDisappear: String,
            appendHomeButtonParams: Boolean,
            forwardInternalHrefs: Boolean,
            precheckServer: Boolean
    ) {

        // threshold check
        if (lastWebOpen + WEB_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "opening webview too soon. can only open it once every second, you'll have to wait a bit....")
            // do not open, return
            return
        }
        lastWebOpen = System.currentTimeMillis()

        Logging.log(TAG, String.format("PlayIntroMovie(%s) -> Found UnityInterface. Will show url with %s", url, TocaWebView::class.java.simpleName))

        // On Nextbook the player is asked to confirm before the web view opens
        if (TocaConfiguration.platform == TocaConfiguration.Platform.Nextbook) {
            // The prompt is built and shown on the UI thread. Continue clears the stored prompt
            // and opens the web view. The negative button or a cancel sends callbackDidDisappear
            // without any callbackDidAppear having been sent.
            UnityPlayer.currentActivity.runOnUiThread(Runnable {
                val builder = AlertDialog.Builder(UnityPlayer.currentActivity, R.style.RenraTiaTheme_Dialog)
                builder.setPositiveButton(R.string.nextbook_native_prompt_continue,
                        { _, _ ->
                            cleanDialog()
                            _openWebView(url,
                                    callbackDidAppear,
                                    callbackDidDisappear,
                                    appendHomeButtonParams,
                                    forwardInternalHrefs,
                                    precheckServer)
                        }).setNegativeButton(R.string.nextbook_native_prompt_cancel,
                        { _, _ ->
                            UnityMessenger.sendMessage("TocaGrowTool", callbackDidDisappear, "ok")
                            cleanDialog()
                        }).setOnCancelListener {
                            UnityMessenger.sendMessage("TocaGrowTool", callbackDidDisappear, "ok")
                            cleanDialog()
                        }.setMessage(R.string.nextbook_native_prompt_message)
                        .setTitle(null)
                // The prompt is kept so that a PAUSE lifecycle event can dismiss it. Both buttons
                // and a cancel clear the reference through cleanDialog.
                dialog = PausableDialog(builder.create(), callbackDidDisappear)
                dialog?.dialog?.show()
            })
        } else {

            // Other platforms open the web view at once, on the calling thread.
            _openWebView(url, callbackDidAppear, callbackDidDisappear, appendHomeButtonParams, forwardInternalHrefs, precheckServer)
        }
    }

    @JvmOverloads
    fun PlayMovieWithProperties(
            filename: String, red: Float, green: Float, blue: Float, alpha: Float,
            startTime: Float, aspectFit: Int, isAbsolutePath: Boolean = false) {

        // Logs before the rate check, so dropped calls are logged too.
        Logging.log(TAG, "PlayMovieWithProperties($filename, $red, $green, $blue, $alpha, $startTime, $aspectFit, $isAbsolutePath)")

        // threshold check
        if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....")
            return
        }

        // The timestamp is set only after the check passes, so a dropped call does not extend the
        // window.
        lastVideoOpen = System.currentTimeMillis()

        // Fixed settings: no media controls and a close button, and neither a click nor the end of
        // playback closes the video. startTime is truncated by toInt, so 2.9 becomes 2.
        val videoProps = VideoPlayerProperties.Builder(filename)
                .showUi(false)
                .showCloseButton(true)
                .closeOnClick(false)
                .closeOnFinish(false)
                .red(red)
                .blue(blue)
                .green(green)
                .alpha(alpha)
                .startPos(startTime.toInt())
                .aspectFit(aspectFit)
                .isAbsolutePath(isAbsolutePath)
                .build()

        // Sent before the player is created and initialized.
        UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoWillAppear", "ok")

        val player = VideoPlayer()
        player.setVideoPlayerListener(playMovieWithPropertiesListener)
        player.init(UnityPlayer.currentActivity, videoProps, null)
    }

    /**
     * Returns the device's Android API level.
     */
    fun GetSdkLevel(): Int {
        return Build.VERSION.SDK_INT
    }

    /**
     * Saves the image at path through AndroidGallery using the current Unity activity; note that
     * the call passes prefix before albumName.
     */
    fun SaveImage(path: String, albumName: String, prefix: String){
        AndroidGallery.SavePhoto(UnityPlayer.currentActivity, path, prefix, albumName)
    }

    @JvmOverloads
    fun PlayMovieAsView(filename: String, red: Float, green: Float, blue: Float, alpha: Float, startTime: Float,
                        aspect: Int, isStreamingAsset: Boolean, showCloseButton: Boolean = false,
                        closeOnTouch: Boolean = false, closeOnFinish: Boolean = true, showMediaControls: Boolean = false,
                        removeIntroOverview: Boolean = false) {

        // threshold check
        if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....")
            // do not open, return
            return
        }

        // Unlike in PlayMovieWithProperties, the log below runs only for accepted calls.
        lastVideoOpen = System.currentTimeMillis()

        Logging.log(TAG, "PlayMovieAsView($filename, $red, $green, $blue, $alpha, $startTime, $aspect, $isStreamingAsset, $showCloseButton, $closeOnTouch, $closeOnFinish, $showMediaControls, $removeIntroOverview)")

        // Every display option here comes from the caller; isAbsolutePath is not set, so the
        // builder's own default applies.
        val videoProps = VideoPlayerProperties.Builder(filename)
                .showUi(showMediaControls)
                .showCloseButton(showCloseButton)
                .closeOnClick(closeOnTouch)
                .closeOnFinish(closeOnFinish)
                .red(red)
                .blue(blue)
                .green(green)
                .alpha(alpha)
                .startPos(startTime.toInt())
                .aspectFit(aspect)
                .removeIntroOverview(removeIntroOverview)
                .build()

        // Same appear message as in PlayMovieWithProperties, so Unity cannot tell the two launches
        // apart by it.
        UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoWillAppear", "ok")

        val player = VideoPlayer()
        player.setVideoPlayerListener(playMovieAsViewListener)
        player.init(UnityPlayer.currentActivity, videoProps, null)
    }

    /**
     * The !! turns a null result from FileManager into a NullPointerException instead of returning
     * false.
     */
    fun CopyStreamingAssetToInternalStorage(assetRoot: String): Boolean {
        return FileManager.copyAssetToInternalStorage(assetRoot)!!
    }

    /**
     * Same null handling as CopyStreamingAssetToInternalStorage.
     */
    fun CopyStreamingAssetToDestination(assetRoot: String, destination: String): Boolean {
        return FileManager.copyAssetToDestination(assetRoot, destination)!!
    }
}
