// Stand-in for Crosswalk's XWalkUIClient, handing on to android.webkit.WebView: XWalkView calls
// onPageLoadStopped when its WebView finishes a page.
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
