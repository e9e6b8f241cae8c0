// Stand-in for Google Play's licensing library (com.google.android.vending.licensing): the licence
// check. It also plays the licence server, which always refuses: every check gives the policy
// NOT_LICENSED and answers dontAllow(NOT_LICENSED); nothing makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The public key is ignored here, while the library decodes it and throws on an invalid one.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    /** Answers later on the main thread, as the server's reply would arrive. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(() -> {
            mPolicy.processServerResponse(Policy.NOT_LICENSED);
            // The server refused, so the policy cannot allow access.
            callback.dontAllow(Policy.NOT_LICENSED);
        });
    }

    /** Drops any answer not yet given. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
