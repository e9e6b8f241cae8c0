/*
 * Decides, when its activity is created, which license check to run, and reports success to the
 * host activity. On the Google Play platform with a configured key, a lazily built LicenseChecker
 * asks Play. It answers through mLicenseCheckerCallback, which hides the loading view and then
 * completes, retries, or asks the user to buy or quit. Otherwise, if the manifest names a partner
 * license manager class, that class is instantiated by name. With neither, onComplete fires at
 * once. The host must implement OnFragmentResultListener, and onDestroyView tears down whichever
 * checker the same lazy flags selected.
 */
package com.renratia.activity.tasks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.alertYesOrNo
import com.renratia.licensing.PartnerLicenseManager
import com.renratia.licensing.RenraTiaPolicy
import com.renratia.utils.loadInstance

import io.fabric.sdk.android.services.common.CommonUtils

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Checks the license of the App, either through Google Play or through a partner
 * license manager named in the manifest meta-data.
 */
@SuppressLint("HardwareIds")
class LicenseFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so a result that arrives after detach is dropped by
     * onComplete's safe call.
     */
    private var mListener: OnFragmentResultListener? = null
    private var mPartnerLicenseManager: PartnerLicenseManager? = null
    /**
     * Last reason passed to dontAllow, read again when a dialog button is clicked; it stays 0
     * until a denial arrives.
     */
    private var mPolicyResponse: Int = 0
    /**
     * Built on first use, so the fragment must be attached because it reads activity. SALT, the
     * package name and the device's ANDROID_ID go into the policy handed to the checker.
     */
    private val mLicenseChecker: LicenseChecker by lazy {
        Logging.log(TAG, "LicenseChecker lazy called")
        val deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        LicenseChecker(
                activity.applicationContext,
                RenraTiaPolicy(activity, AESObfuscator(
                        SALT,
                        activity.packageName,
                        deviceId)),
                TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    /**
     * True only for the GooglePlay platform with a non-empty key. It is evaluated once, so
     * onActivityCreated and onDestroyView always take the same branch.
     */
    private val shouldCheckGoogleLicense: Boolean by lazy {
        (TocaConfiguration.Platform.GooglePlay == TocaConfiguration.platform
                && !CommonUtils.isNullOrEmpty(TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY))
    }

    /**
     * True when the manifest meta-data holds a non-empty class name under
     * PARTNER_LICENSING_METADATA. Any exception, including a missing meta-data bundle, is logged
     * and leaves the result false.
     */
    private val shouldCheckPartnerLicense: Boolean by lazy {
        var should = false;

        try {
            val pm = activity.packageManager
            val ai = pm.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            if (!CommonUtils.isNullOrEmpty(ai.metaData.getString(PARTNER_LICENSING_METADATA))) {
                should = true;
            }
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "Failed to load meta-data, NameNotFound: " + e.message, e)
        }

        should
    }

    override fun onActivityCreated(savedInstanceState: Bundle?): Unit {
        super.onActivityCreated(savedInstanceState)

        // When both flags are true the Google check wins, and the partner manager is never loaded.
        if(shouldCheckGoogleLicense){
            Logging.log(TAG, "Will check google license")

            //If the platform is google play and the licence key is configured then the flavour
            //is google play so the googleplay license check is valid.

            toggleLoadIcon(true)
            // Asynchronous: the result comes later through mLicenseCheckerCallback, which hides
            // the loading view shown just above.
            mLicenseChecker.checkAccess(mLicenseCheckerCallback)
        }else{
            if (shouldCheckPartnerLicense) {

                //At this point we know that we have the meta-data in the manifest, so we don't have
                // to worry about unwrapping etc.
                val pm = activity.packageManager
                // Reads the meta-data again instead of caching it; the !! below relies on the lazy
                // check having already found a non-empty name.
                val ai = pm.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
                val licenseManagerClassName = ai.metaData.getString(PARTNER_LICENSING_METADATA)
                Logging.log(TAG, "Trying to load Partner License Manager for class: " + licenseManagerClassName)
                //Onwards to create the PartnerLicenseManager instance from the class name
                mPartnerLicenseManager = loadInstance<PartnerLicenseManager>(licenseManagerClassName!!, PartnerLicenseManager::class.java)

            } else {
                Logging.log(TAG, "Should not check google or partner licenses, calling oncomplete")

                //If it's another platform then simply call onComplete and be done with it.
                onComplete()
            }
        }
    }

    /**
     * Releases the checker chosen by the same flags. On the Google path this builds
     * mLicenseChecker if it was never used.
     */
    override fun onDestroyView() {
        if(shouldCheckGoogleLicense) {
            Logging.log(TAG, "onDestroyView. Killing LicenseChecker")

            mLicenseChecker.onDestroy()
        }else if(shouldCheckPartnerLicense){
            // The partner manager is null if the partner branch of onActivityCreated never ran.
            if(mPartnerLicenseManager != null){ mPartnerLicenseManager!!.onDestroy(activity as Activity) }
        }
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throws unless the host implements OnFragmentResultListener, so the fragment can only be
        // attached to such an activity.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Sends a LicenseComplete result to the listener, and does nothing while detached.
     */
    internal fun onComplete() {
        mListener?.let {
            it.onFragmentComplete(LicenseComplete())
        }
    }

    internal fun toggleLoadIcon(show: Boolean) {
        // Does nothing if the activity or its loading_layout is missing. The visibility change is
        // launched on the UI dispatcher, so callers on any thread can use it.
        activity?.findViewById<LinearLayout>(R.id.loading_layout)?.let {
            loadingLayout ->
            launch(UI) {
                    if (show) {
                        loadingLayout.visibility = View.VISIBLE
                    } else {
                        loadingLayout.visibility = View.GONE
                    }
                }
        }
    }

    /**
     * Created once, so the first checkAccess and every retry pass the same callback object.
     */
    val mLicenseCheckerCallback: LicenseCheckerCallback by lazy { object : LicenseCheckerCallback {
            override fun allow(reason: Int) {
                Logging.log(TAG, "licenseCheckerCallback.allow(" + reason + ")")

                //Notify the activity it can continue its business
                onComplete()
                toggleLoadIcon(false)
            }

            override fun dontAllow(reason: Int) {
                Logging.log(TAG, "licenseCheckerCallback.dontAllow(" + reason + ")")

                toggleLoadIcon(false)
                // Stored so the dialog's positive action can branch on it when clicked.
                mPolicyResponse = reason
                println("policy dontAllow: " + reason)
                // Only NOT_LICENSED shows the dialog. RETRY re-runs the check without asking, and
                // any other reason only hides the loading view.
                if (mPolicyResponse == Policy.NOT_LICENSED) {
                    activity.alertYesOrNo(
                            getString(R.string.unlicensed_title),
                            getString(R.string.unlicensed_message),
                            getString(R.string.unlicensed_positive),
                            {
                                // Unless a later dontAllow changed mPolicyResponse, it is still
                                // NOT_LICENSED here, so the positive button opens this package's
                                // store page.
                                when (mPolicyResponse) {
                                    Policy.RETRY -> mLicenseChecker.checkAccess(mLicenseCheckerCallback)
                                    Policy.NOT_LICENSED -> {
                                        Logging.log(TAG, "User unlicensed, will send user to Google Play...")

                                        val marketIntent =
                                                Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + activity.packageName))
                                        startActivity(marketIntent)
                                    }
                                }
                            },
                            getString(R.string.unlicensed_negative),
                            {
                                // The negative button closes the activity unless it is already
                                // finishing.
                                if(!activity.isFinishing) {
                                    activity.finish()
                                }
                            })
                } else if (mPolicyResponse == Policy.RETRY) {
                    mLicenseChecker.checkAccess(mLicenseCheckerCallback)
                }
            }

            override fun applicationError(errorCode: Int) {
                Logging.log(TAG, "licenseCheckerCallback.applicationError(" + errorCode + ")")

                toggleLoadIcon(false)
                // Shows the same dialog as an unlicensed result, and its positive button branches
                // on the last stored denial. With no earlier dontAllow, mPolicyResponse is 0,
                // which matches neither RETRY nor NOT_LICENSED, so neither branch runs.
                activity.alertYesOrNo(
                        getString(R.string.unlicensed_title),
                        getString(R.string.unlicensed_message),
                        getString(R.string.unlicensed_positive),
                        {
                            when (mPolicyResponse) {
                                Policy.RETRY -> mLicenseChecker.checkAccess(mLicenseCheckerCallback)
                                Policy.NOT_LICENSED -> {
                                    Logging.log(TAG, "User unlicensed, will send user to Google Play...")

                                    val marketIntent =
                                            Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + activity.packageName))
                                    startActivity(marketIntent)
                                }
                            }
                        },
                        getString(R.string.unlicensed_negative),
                        {
                            if(!activity.isFinishing) {
                                activity.finish()
                            }
                        })
            }
    } }
    companion object {
        /**
         * Log tag, the simple class name "LicenseFragment".
         */
        val TAG = LicenseFragment::class.java.getSimpleName()

        /**
         * Fixed bytes passed first when building the policy inside mLicenseChecker.
         */
        private val SALT = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19)
        /**
         * Manifest meta-data key whose value is the partner license manager's class name.
         */
        private val PARTNER_LICENSING_METADATA = "com.renratia.licensing.classname"

        /**
         * Creates the fragment with an empty arguments bundle; nothing in this class reads the
         * arguments.
         */
        fun newInstance(): LicenseFragment {
            val fragment = LicenseFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }


}
