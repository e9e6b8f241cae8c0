package com.renratia.xwalk;

import java.io.Serializable;

/**
 * The Unity callback names and link forwarding flag for one web view; Serializable so it can ride
 * in the dialog fragment's arguments.
 */
public class UnityWebViewTags implements Serializable {
    /**
     * Every field is a final String or boolean, so default Java serialization covers the object. A
     * new field must also be serializable, or putting the tags in arguments fails.
     */
    private final String callbackDidAppear;
    private final String callbackDidDisappear;
    private final boolean forwardNonHttpLinks;

    public UnityWebViewTags(String webViewId, String callbackDidAppear, String callbackDidDisappear, boolean forwardNonHttpLinks) {
        this.callbackDidAppear = callbackDidAppear;
        this.callbackDidDisappear = callbackDidDisappear;
        this.forwardNonHttpLinks = forwardNonHttpLinks;
    }

    public String getCallbackDidAppear() {
        return callbackDidAppear;
    }

    public String getCallbackDidDisappear() {
        return callbackDidDisappear;
    }

    public boolean shouldForwardNonHttpLinks() {
        return forwardNonHttpLinks;
    }
}
