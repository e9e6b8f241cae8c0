// Stand-in for Google Play's licensing library (com.google.android.vending.licensing): the policy
// that the licence checker hands the server's answer to. In this stand-in the licence server always
// refuses.
package com.google.android.vending.licensing;

/**
 * In this stub processServerResponse takes no ResponseData argument, unlike the library's.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** Takes the licence server's response (LICENSED, NOT_LICENSED or RETRY). */
    void processServerResponse(int response);

    /** True when the policy lets the user into the app. */
    boolean allowAccess();
}
