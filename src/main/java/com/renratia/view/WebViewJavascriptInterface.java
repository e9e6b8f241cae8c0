package com.renratia.view;

import android.webkit.JavascriptInterface;

/**
 * Bridge the page reaches as TocaGrowTool; TocaGrowTool.close() tells the listener to close the view.
 */
public class WebViewJavascriptInterface {
    private final TocaWebView.OnJavascriptEventListener listener;

    public WebViewJavascriptInterface(TocaWebView.OnJavascriptEventListener listener) {
        this.listener = listener;
    }

    /**
     * Only methods with this annotation are visible to page script, and page script calls them on
     * the WebView's bridge thread, not the main thread.
     */
    @JavascriptInterface
    public void close() {
        listener.onJavascriptCloseEvent();
    }
}
