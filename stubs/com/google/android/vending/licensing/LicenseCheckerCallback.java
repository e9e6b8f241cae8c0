// Stand-in for Google Play's licensing library (com.google.android.vending.licensing): the answer to
// a licence check. In this stand-in the licence server always refuses, so only dontAllow is called.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
