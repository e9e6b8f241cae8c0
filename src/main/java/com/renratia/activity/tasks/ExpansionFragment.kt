/*
 * Checks for the main APK expansion file and, when expansion files are enabled and the file is
 * missing, starts the expansion downloader service and shows its status text and a progress bar
 * until the download finishes. onAttach stores the host as the result listener, and
 * onActivityCreated either reports completion at once or creates the downloader client stub.
 * onResume and onPause connect and disconnect that stub, and onServiceConnected registers it with
 * the service. The service then drives onDownloadStateChanged and onDownloadProgress. Completion
 * always goes through onComplete, which sends ExpansionComplete to the listener.
 */
package com.renratia.activity.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Messenger
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IStub
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.view.TBProgressBar

import java.io.File

import kotterknife.bindView

/**
 * Implements IDownloaderClient so the downloader stub can deliver service connection, state
 * changes and progress to this fragment.
 */
class ExpansionFragment : Fragment(), IDownloaderClient {

    companion object {
        val TAG: String = ExpansionFragment::class.java.simpleName

        /**
         * The arguments bundle stays empty because the fragment reads no arguments.
         */
        fun newInstance(): ExpansionFragment {
            val fragment = ExpansionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onComplete sends nothing.
     */
    private var mListener: OnFragmentResultListener? = null

    /**
     * Placed between the external storage root and the package name to form the expansion file
     * folder, for example root + "/Android/obb/" + packageName.
     */
    private val EXP_PATH = "/Android/obb/"
    /**
     * bindView looks the view up on first access, so these properties can only be used once
     * onCreateView has returned the inflated layout.
     */
    private val downloadingTextView: TextView by bindView(R.id.downloadingTextView)
    private val downloadingProgress: TBProgressBar by bindView(R.id.downloadingProgress)

    private var mDownloaderClientStub: IStub? = null // used to connect to the download service to create it

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        Logging.log(tag, "onActivityCreated")

        super.onActivityCreated(savedInstanceState)

        // The download path runs only when the configuration flag is on and the file is missing;
        // every other case reports completion straight away.
        if (TocaConfiguration.USES_APK_EXPANSION && !expansionFileExists()) {

            // A font failure is caught and logged, so a missing asset leaves the default typeface
            // and does not stop the download from starting.
            try {
                val font = Typeface.createFromAsset(activity.assets, "fonts/vag_rounded_bold.ttf")
                downloadingTextView.typeface = font
                val p = downloadingTextView.paint
                // The flags are OR-ed in, so flags already set on the paint are kept.
                p.flags = p.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
                p.isAntiAlias = true
            } catch (e: RuntimeException) {
                Logging.logErrorWithException(tag, "Failed to load custom font", e)
            }

            try {
                // Build the intent that reopens this activity from the notification
                val launchIntent = activity.intent
                // Copies the launching intent's action and categories so the notification reopens
                // the same activity; CLEAR_TOP brings an existing instance forward rather than
                // stacking a new one.
                val intentToLaunchThisActivityFromNotification = Intent(activity, activity.javaClass)
                intentToLaunchThisActivityFromNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                intentToLaunchThisActivityFromNotification.action = launchIntent.action
                val categories = launchIntent.categories

                if (categories != null) {
                    for (category in categories) {
                        intentToLaunchThisActivityFromNotification.addCategory(category)
                    }
                }

                // Build PendingIntent used to open this activity from Notification
                val pendingIntent = PendingIntent.getActivity(
                        activity, 0,
                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT)
                // Request to start the download
                val startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity,
                        pendingIntent, RenraTiaDownloaderService::class.java)

                // The stub is created only when a download is running; with NO_DOWNLOAD_REQUIRED
                // no progress callbacks will arrive, so completion is reported at once.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The DownloaderService has started downloading the files, show progress
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService::class.java)
                } else {
                    onComplete()
                }

            } catch (e: PackageManager.NameNotFoundException) {
                // Here the exception is only logged, so no stub is created and onComplete is not
                // called.
                Logging.logErrorWithException(tag, "Name not found exception while launching intent for download", e)
            }

        } else {
            Logging.log(tag, "ExpansionFragment should not check for expansion file, removing ExpansionFragment")
            // This is the same completion call the finished-download path uses.
            onComplete()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Logging.log(tag, "onCreateView")
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container.
        return inflater!!.inflate(R.layout.downloader, container, false)
    }

    override fun onResume() {
        Logging.log(tag, "onResume()")
        // The stub exists only when a download was started, so a fragment that completed
        // immediately never binds to the service.
        if (null != mDownloaderClientStub) {
            // Connecting here and disconnecting in onPause limits the service binding to the time
            // the fragment is resumed.
            mDownloaderClientStub!!.connect(activity)
        }
        super.onResume()
    }

    override fun onPause() {
        Logging.log(tag, "onPause()")
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub!!.disconnect(activity)
        }
        super.onPause()
    }

    override fun onAttach(context: Context?) {
        Logging.log(tag, "onAttache()")
        super.onAttach(context)
        // The host must implement OnFragmentResultListener; any other context makes attaching
        // throw.
        if (context is OnFragmentResultListener) {
            Logging.log(tag, "Adding context as OnFragmentResultListener")
            mListener = context
        } else {
            throw RuntimeException(context!!.toString()
                    + " must implement OnFragmentResultListener")
        }
    }

    override fun onDetach() {
        Logging.log(tag, "onDetach()")
        super.onDetach()
        // Cleared so that a completion arriving after detach does not reach the old host.
        mListener = null
    }

    /**
     * Each call sends a new ExpansionComplete to the host, or does nothing when no listener is
     * attached.
     */
    private fun onComplete() {
        if (mListener != null) {
            mListener!!.onFragmentComplete(ExpansionComplete())
        }
    }

    /**
     * Returns true only when external storage is mounted and the main expansion file named for the
     * installed versionCode exists. An unmounted state or any exception returns false, which sends
     * onActivityCreated down the download path.
     */
    private fun expansionFileExists(): Boolean {
        val state = Environment.getExternalStorageState()

        if (Environment.MEDIA_MOUNTED == state) {
            val root = Environment.getExternalStorageDirectory()
            val expPath = File(root.toString() + EXP_PATH + activity.packageName)

            try {
                val packageManager = activity.packageManager
                // Passing true asks the helper for the main expansion file name, not the patch
                // name, built from the package name and versionCode.
                val expfile = File(expPath, Helpers.getExpansionAPKFileName(activity, true,
                        packageManager.getPackageInfo(activity.packageName, 0).versionCode))
                Logging.log(tag, "XAPK: Version: " + packageManager.getPackageInfo(activity.packageName, 0).versionCode +
                        " - " + expfile.absolutePath)
                return expfile.exists()
            } catch (e: Exception) {
                Logging.logErrorWithException(tag, "Exception while looking for expansion file", e)
            }

        }

        return false
    }

    /**
     * Critical implementation detail. In onServiceConnected we create the
     * remote service and marshaler. This is how we pass the client information
     * back to the service so the client can be properly notified of changes. We
     * must do this every time we reconnect to the service.
     */
    override fun onServiceConnected(m: Messenger) {
        Logging.log(tag, "onServiceConnected")
        // Without a stub there is no client messenger to hand over, so the callback is ignored.
        if (mDownloaderClientStub != null) {
            val remoteService = DownloaderServiceMarshaller.CreateProxy(m)
            // Gives the service the stub's messenger, so later state and progress messages are
            // routed back to this fragment.
            remoteService.onClientUpdated(mDownloaderClientStub!!.messenger)
        }
    }

    override fun onDownloadStateChanged(newState: Int) {
        // Used only for the log lines below.
        var stateTxt: String
        Logging.log(tag, "onDownloadStateChanged($newState)")
        // The status text changes for every state, including pauses and failures, using the
        // library's string resource for that state.
        downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(activity, newState))
        when (newState) {
            IDownloaderClient.STATE_IDLE -> {
                stateTxt = "STATE_IDLE"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_FETCHING_URL -> {
                stateTxt = "STATE_FETCHING_URL"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_CONNECTING -> {
                stateTxt = "STATE_CONNECTING"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_DOWNLOADING -> {
                stateTxt = "STATE_DOWNLOADING"
                Logging.log(tag, stateTxt)
            }
            // Only this state moves the flow on; pause and failure states just update the text and
            // log, so the download screen stays up.
            IDownloaderClient.STATE_COMPLETED -> {
                stateTxt = "STATE_COMPLETED"
                Logging.log(tag, stateTxt)
                // The bar is set to full before control passes to the host.
                downloadingProgress.progress = 100
                onComplete()
            }
            IDownloaderClient.STATE_PAUSED_BY_REQUEST -> {
                stateTxt = "STATE_PAUSED_BY_REQUEST"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> {
                stateTxt = "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> {
                stateTxt = "STATE_PAUSED_NEED_CELLULAR_PERMISSION"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_PAUSED_ROAMING -> {
                stateTxt = "STATE_PAUSED_ROAMING"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> {
                stateTxt = "STATE_PAUSED_SDCARD_UNAVAILABLE"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_FAILED_UNLICENSED -> {
                stateTxt = "STATE_FAILED_UNLICENSED"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_FAILED_FETCHING_URL -> {
                stateTxt = "STATE_FAILED_FETCHING_URL"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_FAILED_CANCELED -> {
                stateTxt = "STATE_FAILED_CANCELED"
                Logging.log(tag, stateTxt)
            }
            IDownloaderClient.STATE_FAILED -> {
                stateTxt = "STATE_FAILED"
                Logging.log(tag, stateTxt)
            }
        }
    }

    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        // Float division keeps the fraction: 30 of 120 bytes gives 100 * 0.25 = 25.0, shown as 25,
        // where integer division would give 0.
        val percent = 100 * (progress.mOverallProgress.toFloat() / progress.mOverallTotal)
        downloadingProgress.progress = percent.toInt()
    }
}
