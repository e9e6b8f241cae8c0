/*
 * Opens a web page in a WebView laid over the current activity and later tears it down again. show
 * can first check connectivity and reach the host. It then registers for EventBus lifecycle events
 * and the activity's back button, posts a pause event, and builds and loads the view on the UI
 * thread. The close button, a page-script call, the back button, a lifecycle DESTROY event, a
 * forwarded custom link and listed main-page load errors all end in destroy. destroy unregisters,
 * removes the view on the UI thread and posts a resume event. mProps and mContext are shared
 * between show, destroy and the WebView callbacks.
 */
package com.renratia.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("unused")
public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {

    private static final String TAG = TocaWebView.class.getSimpleName();
    /**
     * Set by show and read afterwards by the WebView client callbacks and toastFailAndAbort, so
     * show must run before any of them.
     */
    private TocaWebViewProperties mProps;

    /**
     * Flag to determine if the Webview has been closed or not.
     */
    private boolean finished = false;

    private WebView mWebView;
    /**
     * Activity the overlay belongs to; destroy's UI-thread step clears it, which lets a later
     * destroy skip the view removal.
     */
    private Activity mContext;
    /**
     * Top view returned by the inflater; it is the view added to and later removed from the
     * activity's root container.
     */
    private ViewGroup mWebViewRootContainer;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    /**
     * Optional observer; it gets onPause and onResume from lifecycle events and onWebViewDestroy
     * from every destroy call.
     */
    private TocaWebViewListener listener;

    /**
     * True between a PAUSE lifecycle event and the next RESUME.
     */
    private boolean activityPaused = false;

    /**
     * Used only by the precheck path in show, before anything is registered or inflated, so there
     * is nothing to tear down; it still sends callbackDidDisappear with "ok" to the TocaGrowTool
     * receiver, as if the page had closed.
     */
    private void toastFailAndAbort(@NonNull Activity context, @NonNull String msg) {
        TocaToast.getInstance().toastMessage(context, msg, TocaToast.ToastIcon.FAIL, 0);
        UnityMessenger.sendMessage("TocaGrowTool", mProps.callbackDidDisappear, "ok");
    }

    /**
     * The entry point of opening a web page.
     */

    public void show(@NonNull final Activity context, @NonNull final TocaWebViewProperties props, @Nullable final ViewGroup root) {
        Logging.log(TAG, "TocaWebView.show");
        mContext = context;
        mProps = props;

        // These checks run on the calling thread before any UI work, and pingServer can block
        // there for up to its 2000 ms connect timeout. With no connection the host is never
        // contacted and the no-internet message is shown.
        if (props.precheckServer) {
            if (!hasConnection(context)) {
                toastFailAndAbort(context, context.getString(R.string.no_internet_connection));
                return;
            } else if (!pingServer(props.url)) {
                toastFailAndAbort(context, context.getString(R.string.web_cant_load_url));
                return;
            }
        }

        // Registered before the view exists, so a lifecycle DESTROY arriving in between still
        // reaches destroy, which unregisters again.
        EventBus.getDefault().register(this);

        if (context instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) context).setBackButtonListener(this);
        }

        // Posted before the view is built; destroy posts the matching resume event.
        pauseUnity();

        // Views may only be touched on the UI thread; if show is already on it the block runs at
        // once, otherwise it is queued and show returns first.
        mContext.runOnUiThread(new Runnable() {
            @SuppressLint("AddJavascriptInterface")
            @Override
            public void run() {
                // With a non-null root the inflater attaches the layout to root and returns root
                // itself; with null it returns the layout's top view unattached.
                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.tocawebview_layout, root);

                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);
                mCloseButton = (ImageButton) mWebViewRootContainer.findViewById(R.id.tocawebview_close);

                // Without the native button, the page can only be closed by the script interface,
                // a forwarded custom link, the back button, a load error or a lifecycle DESTROY.
                if (mProps.nativeCloseButton) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }


                // The flag is process-wide, so it applies to every WebView in the app, not only
                // this one.
                if (Logging.isDebuggingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logging.log(TAG, "Enabling debugging");
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                mWebView = (WebView) mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Passing true also drops disk-cached files, so each show fetches the page fresh.
                mWebView.clearCache(true);

                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Allowing mixed content for WebView");
                    // Compatibility mode lets an https page load some http subresources, such as
                    // images, that strict mode would block.
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    mWebView.getSettings().setAllowContentAccess(true);
                }

                // Page script sees this object under the name TocaGrowTool; its close callback
                // runs destroy, the same teardown as the native button.
                mWebView.addJavascriptInterface(new WebViewJavascriptInterface(new OnJavascriptEventListener() {
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        destroy();
                    }
                }), "TocaGrowTool");

                // The custom client handles link forwarding and load errors; a plain
                // WebChromeClient gives the chrome callbacks their default handling.
                mWebView.setWebViewClient(new TocaWebViewClient());
                mWebView.setWebChromeClient(new WebChromeClient());

                // Attached before loadUrl, so the page loads into a view already on screen.
                ViewUtil.getRootContainer(mContext).addView(mWebViewRootContainer);
                // The lang parameter is always requested here; the home button parameter depends
                // on the props flag.
                mWebView.loadUrl(appendParams(mProps.url, true, mProps.appendHomeButtonParam));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookie acceptance is set per WebView and exists only from API
                    // 21; setAcceptCookie below is global for the app.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }
                CookieManager.getInstance().setAcceptCookie(true);
            }
        });

        // When show is called off the UI thread, this can log before the queued block above has
        // run.
        Logging.log(TAG, "WebView root container added.");
    }

    /**
     * Returns false when the app lacks ACCESS_NETWORK_STATE, even if the device is online, and
     * when there is no active network; a network that is still connecting counts as connected.
     */
    private Boolean hasConnection(Context context) {
        Boolean hasInternetConnection = false;

        if (context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                hasInternetConnection = false;
            } else {
                hasInternetConnection = true;
            }
        } else {
            hasInternetConnection = false;
        }

        return hasInternetConnection;
    }

    /**
     * Returns true for a valid http or https URL whose host accepts a TCP connection within 2000
     * ms, and for any such URL on the Nextbook platform, where no connection is tried. Any other
     * scheme or an invalid URL gives false.
     */
    private boolean pingServer(@NonNull final String urlString) {
        boolean pingSuccess = true;
        if ( URLUtil.isValidUrl(urlString) && (URLUtil.isHttpsUrl(urlString) || URLUtil.isHttpUrl(urlString)) ) {
            if (TocaConfiguration.platform != TocaConfiguration.Platform.Nextbook) {
                try {
                    Socket socket = new Socket();
                    URL url = new URL(urlString.trim());
                    // Port 443 is used for both schemes and the URL's own port is ignored. Any
                    // failure, such as an unresolvable host or a timeout, lands in the catch and
                    // gives false.
                    socket.connect(new InetSocketAddress(url.getHost(), 443), 2000);
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "pingServer throws exception. ", e);
                    Logging.log(TAG, "pingServer exception: " + e.getMessage());
                    pingSuccess = false;
                }
            }
        } else {
            // Logs the three URLUtil checks so the one that failed can be seen.
            Logging.log(TAG, String.format("pingServer returns false. URLUtil.isValidUrl: %s, URLUtil.isHttpsUrl: %s, URLUtil.isHttpUrl: %s", URLUtil.isValidUrl(urlString), URLUtil.isHttpsUrl(urlString), URLUtil.isHttpUrl(urlString)));
            pingSuccess = false;
        }
        return pingSuccess;
    }

    /**
     * Callbacks for whoever owns this overlay, set through setWebViewListener.
     */
    public interface TocaWebViewListener {
        void onPause();
        void onResume();
        void onWebViewDestroy();
    }

    /**
     * Adds showHomeButton=true and lang=<language>-<country> only when those keys are absent,
     * keeping any value already in the URL. Example: a URL with query a=1, both flags true and
     * locale en_US gives ?a=1&showHomeButton=true&lang=en-US. A locale with no country gives a
     * trailing dash, as in lang=en-.
     */
    private String appendParams(String uriString, boolean shouldAppendLang, boolean shouldAppendHomeButtonParam) {
        if (shouldAppendLang || shouldAppendHomeButtonParam) {
            try {
                Uri uri = Uri.parse(uriString);

                if (shouldAppendHomeButtonParam) {
                    String homeButton = uri.getQueryParameter("showHomeButton");

                    if (homeButton == null) {
                        uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                    }
                }

                if (shouldAppendLang) {
                    String lang = uri.getQueryParameter("lang");
                    if (lang == null) {
                        uri = uri.buildUpon().appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())).build();
                    }
                }

                return uri.toString();
            } catch (Exception e) {
                // noop
            }
        }

        // Reached when both flags are false or parsing threw; the input then comes back unchanged.
        return uriString;
    }

    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public void setWebViewListener(TocaWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Can be reached several times, so each step checks before acting. A repeat call finds the
     * close button and context already null and skips those steps, but still calls
     * onWebViewDestroy and posts a resume event.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");

        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }
        // Unregistering first stops further lifecycle events from re-entering destroy.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Peel away
        if (mContext != null) {

            if (mContext instanceof RenraTiaGameActivity) {
                ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
            }

            // View removal is queued to the UI thread, while the fields below are cleared at once
            // on the calling thread, so mWebView is null before the view actually leaves the
            // screen.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because an earlier destroy may already have run this block and
                    // cleared mContext.
                    if (mContext != null) {
                        Logging.log(TAG, "destroy() -> Removing view!");
                        ViewGroup root = ViewUtil.getRootContainer(mContext);
                        if (root != null) {
                            root.removeView(mWebViewRootContainer);
                            root.requestLayout();
                        } else {
                            Logging.log(TAG, "Failed to get root container, can't remove root container.");
                        }

                        // Clearing mContext here makes later destroy calls skip this whole block.
                        mWebViewRootContainer = null;
                        mContext = null;
                    }

                    // A resume event is posted here after removal as well as at the end of
                    // destroy, so a destroy that reaches this block posts two.
                    resumeUnity();
                }
            });
        }

        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        finished = true;

        // Called on the calling thread, possibly before the queued view removal has run.
        if (listener != null) {
            listener.onWebViewDestroy();
        }

        resumeUnity();
    }

    private void pauseUnity() {
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    /**
     * Shows the generic cannot-load toast only while the context is still set, then closes the
     * overlay; the err text is only logged.
     */
    @SuppressWarnings("deprecation")
    private void onWebViewError(String err) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", err));

        if (mContext != null) {
            TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url),
                    TocaToast.ToastIcon.NONE, 1);
        }

        destroy();
    }

    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
        destroy();
        return true;
    }

    /**
     * EventBus delivers events here only while registered, between show's register call and
     * destroy's unregister call.
     */
    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", event.getEvent()));
        switch(event.getEvent()) {
            case PAUSE:
                activityPaused = true;
                if (listener != null) listener.onPause();
                break;
            case RESUME:
                activityPaused = false;
                if (listener != null) listener.onResume();
                break;
            // DESTROY tears the overlay down the same way a user close does.
            case DESTROY:
                destroy();
                break;
            default:break;
        }
    }

    /**
     * Decides which navigations stay in the WebView and turns main-page load failures into a toast
     * and a close. It runs on the UI thread and reads mProps, which show sets.
     */
    private class TocaWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        @TargetApi(21)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            // With forwarding on, any scheme not starting with "http" (case-insensitive) is passed
            // to Unity as a custom link and the overlay closes without loading it.
            if (mProps.forwardNonHttpLinks && !request.getUrl().toString().toLowerCase().startsWith("http")) {
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", request.getUrl().toString());
                destroy();
                // Returning true stops the WebView from loading a link that was handed off.
                return true;
            }
            // super returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if (mProps.forwardNonHttpLinks && url != null && !url.toLowerCase().startsWith("http")) {
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                destroy();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the listed codes of the main page close the overlay with a toast; a failed
            // image, script or ad and every other code leave the page open.
            if (!request.isForMainFrame()) {
                return;
            }
            switch(error.getErrorCode()){
                // Loading failures close the web view and show an error toast.
                case ERROR_CONNECT:         // -6
                case ERROR_IO:              // -7
                case ERROR_TIMEOUT:         // -8
                case ERROR_HOST_LOOKUP:     // -2
                case ERROR_FAILED_SSL_HANDSHAKE: // -11
                case ERROR_BAD_URL:         // -12
                case ERROR_UNKNOWN:         // -1
                case ERROR_FILE_NOT_FOUND:  // -14
                    // The message holds URL, description and numeric code, in that order, and
                    // onWebViewError only logs it.
                    onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                    break;
                // Everything else falls back to the default handling.
                case ERROR_REDIRECT_LOOP:   // -9
                case ERROR_UNSUPPORTED_AUTH_SCHEME: // -3
                case ERROR_PROXY_AUTHENTICATION: // -5
                case ERROR_FILE:            // -13
                case ERROR_UNSUPPORTED_SCHEME: // -10
                default:
                    // The default implementation passes main-frame errors on to the older overload
                    // below, where these codes reach its default branch.
                    super.onReceivedError(view, request, error);
                    break;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            switch(errorCode){
                // Loading failures close the web view and show an error toast.
                case ERROR_CONNECT:         // -6
                case ERROR_IO:              // -7
                case ERROR_TIMEOUT:         // -8
                case ERROR_HOST_LOOKUP:     // -2
                case ERROR_FAILED_SSL_HANDSHAKE: // -11
                case ERROR_BAD_URL:         // -12
                case ERROR_UNKNOWN:         // -1
                case ERROR_FILE_NOT_FOUND:  // -14
                    onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                    break;
                // Everything else falls back to the default handling.
                case ERROR_REDIRECT_LOOP:   // -9
                case ERROR_UNSUPPORTED_AUTH_SCHEME: // -3
                case ERROR_PROXY_AUTHENTICATION: // -5
                case ERROR_FILE:            // -13
                case ERROR_UNSUPPORTED_SCHEME: // -10
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP status errors such as 404 are only logged; the page, including the server's
            // error body, stays open.
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
            super.onReceivedHttpError(view, request, errorResponse);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Label used only in the log line; a code not listed keeps Unknown SSL Error.
            String sslErrorPrimaryString = "Unknown SSL Error";
            switch(error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    sslErrorPrimaryString = "SSL Date Invalid";
                    break;
                case SslError.SSL_EXPIRED:
                    sslErrorPrimaryString = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    sslErrorPrimaryString = "SSL ID Mismatch";
                    break;
                case SslError.SSL_INVALID:
                    sslErrorPrimaryString = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    sslErrorPrimaryString = "SSL Max Error";
                    break;
                case SslError.SSL_NOTYETVALID:
                    sslErrorPrimaryString = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_UNTRUSTED:
                    sslErrorPrimaryString = "SSL Untrusted";
                    break;
            }
            // Logs the certificate's issuer and subject names next to the primary error code.
            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s",
                    error.getUrl(),
                    sslErrorPrimaryString,
                    error.getPrimaryError(),
                    error.getCertificate().getIssuedBy().toString(),
                    error.getCertificate().getIssuedTo().toString()));

            // The default implementation cancels the request, so the load does not go on.
            super.onReceivedSslError(view, handler, error);

        }
    }

    /**
     * Handed to WebViewJavascriptInterface in show, where the implementation runs destroy.
     */
    public interface OnJavascriptEventListener {
        void onJavascriptCloseEvent();
    }
}
