package com.renratia.licensing

import android.app.Activity

/**
 * A partner store's license check, loaded by LicenseFragment from the class named in the manifest
 * meta-data; only the interface is declared here.
 */
interface PartnerLicenseManager {
    /**
     * Receives the activity being destroyed, so an implementation can release what it holds for
     * it.
     */
    fun onDestroy(activity: Activity)
}
