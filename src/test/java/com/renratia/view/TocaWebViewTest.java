/*
 * Opens the web overlay through NativeBridge.OpenWebView inside a Robolectric-started
 * UnityPlayerActivity. Each test checks the view tree, the loaded url, the shadow WebView's client
 * and JavaScript interface, the toast text and the log of calls made to Unity. Pages are opened
 * through open(), so a null WebView means nothing was shown. Failures are simulated by calling the
 * WebViewClient's callbacks directly, by denying the network permission, or by changing the shadow
 * ConnectivityManager.
 */
package com.renratia.view;

import static com.renratia.TestSupport.idle;
import static com.renratia.TestSupport.sent;
import static com.renratia.TestSupport.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renratia.NativeBridge;
import com.renratia.R;
import com.renratia.TestSupport;
import com.renratia.TocaConfiguration;
import com.renratia.tocatrain.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TocaWebViewTest {
    private static final String URL = "https://example.com/p";
    private static final String LOCAL = "https://127.0.0.1/p";
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBridge();
        // The toast is a singleton that would keep a view of an earlier test's activity.
        Field toast = TocaToast.class.getDeclaredField("_instance");
        toast.setAccessible(true);
        toast.set(null, null);
        game = TestSupport.startGame();
    }

    @After
    public void tearDown() {
        TestSupport.configure();
        // Takes the activity through pause, stop and destroy in order, so each test starts from
        // the fresh one made in setUp.
        game.pause().stop().destroy();
    }

    /**
     * Resets the bridge before calling OpenWebView, so that several opens in one test are not
     * refused as too soon after one another. It then runs the main looper and returns the
     * overlay's WebView, or null if none is in the activity.
     */
    private WebView open(String url, boolean precheck) throws Exception {
        TestSupport.resetBridge();
        NativeBridge.INSTANCE.OpenWebView(url, "OnAppear", "OnDisappear", true, true, precheck);
        idle();
        return (WebView) game.get().findViewById(R.id.tocawebview_webview);
    }

    /**
     * Throws a NullPointerException if no toast view has been added to this activity.
     */
    private String toast() {
        return ((TextView) game.get().findViewById(R.id.toca_toast_message)).getText().toString();
    }

    /** OpenWebView sends the appear callback, pauses Unity, loads the url with its parameters; back closes it. */
    @Test
    public void opensPausedAndBackCloses() throws Exception {
        WebView web = open(URL, false);
        List<String> log = unity();
        // Only the log from the appear callback on is searched, so pause() must come after
        // OnAppear. If OnAppear is missing, indexOf gives -1 and subList throws, which also fails
        // the test.
        assertTrue(log.subList(log.indexOf(sent("OnAppear", "ok")), log.size()).contains("pause()"));
        Locale l = Locale.getDefault();
        // The default locale is added as language-country; with en_US the expected value is URL
        // followed by ?showHomeButton=true&lang=en-US.
        assertEquals(URL + "?showHomeButton=true&lang=" + l.getLanguage() + "-" + l.getCountry(),
                shadowOf(web).getLastLoadedUrl());
        assertFalse(log.contains(sent("OnDisappear", "ok")));
        game.get().onBackPressed();
        idle();
        assertNull(game.get().findViewById(R.id.tocawebview_webview));
        log = unity();
        // resume() is the last entry, so the disappear callback checked next was sent before Unity
        // resumed.
        assertEquals("resume()", log.get(log.size() - 1));
        assertTrue(log.contains(sent("OnDisappear", "ok")));
    }

    /** The page's TocaGrowTool.close() and the back key both close the overlay and resume Unity. */
    @Test
    public void pageCloseAndBackKeyClose() throws Exception {
        WebView web = open(URL, false);
        ((WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("TocaGrowTool")).close();
        idle();
        assertNull(game.get().findViewById(R.id.tocawebview_webview));
        assertEquals("resume()", unity().get(unity().size() - 1));
        // Reopening right after the close works only because open() resets the bridge first.
        assertNotNull(open(URL, false));
        game.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(game.get().findViewById(R.id.tocawebview_webview));
        // KEYCODE_BACK is 4, so this checks that the key closed the overlay without being passed
        // on to Unity's onKeyUp.
        assertFalse(unity().contains("onKeyUp(4)"));
    }

    /** A non-http link goes to Unity and closes unloaded; an http link, a redirect loop and a failed image keep it; a host lookup error closes with the toast. */
    @Test
    public void customLinkAndLoadError() throws Exception {
        WebView web = open(URL, false);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Three events that must leave the overlay open: a plain https link, a redirect loop error
        // and a failed subresource.
        client.shouldOverrideUrlLoading(web, "https://example.com/next");
        client.onReceivedError(web, WebViewClient.ERROR_REDIRECT_LOOP, "loop", URL);
        // A proxy whose getUrl gives the page url plus .png and whose other methods answer false,
        // so isForMainFrame is false and the error belongs to an image, not the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(URL + ".png") : false);
        client.onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        idle();
        assertSame(web, game.get().findViewById(R.id.tocawebview_webview));
        // true means the WebView does not load mailto:x itself; the link goes to Unity instead and
        // the overlay closes.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:x"));
        idle();
        assertTrue(unity().contains(sent("OnWebViewCustomLink", "mailto:x")));
        assertNull(game.get().findViewById(R.id.tocawebview_webview));
        web = open(URL, false);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "dns", URL);
        idle();
        assertNull(game.get().findViewById(R.id.tocawebview_webview));
        assertEquals("The page could not be loaded.", toast());
    }

    /** The precheck refuses without the network permission, without a network, and when nothing answers on 443. */
    @Test
    public void precheckRefuses() throws Exception {
        // Without ACCESS_NETWORK_STATE the precheck refuses before anything is shown, so Unity
        // gets the disappear callback but is never paused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertNull(open(LOCAL, true));
        assertEquals("No internet connection.", toast());
        assertTrue(unity().contains(sent("OnDisappear", "ok")));
        assertFalse(unity().contains("pause()"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = game.get().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(open(LOCAL, true));
        // With the saved network info back, only the connection to the loopback address is left to
        // fail, which gives the load-failure toast rather than the no-connection one.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertNull(open(LOCAL, true));
        assertEquals("The page could not be loaded.", toast());
    }

    /** A toast on screen takes the next message and icon; one asked for while it fades out replaces it. */
    @Test
    public void toastReusedAndReplaced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        open(LOCAL, true);
        WebView web = open(URL, false);
        // The no-connection toast from the first open is still up, so this error reuses it with
        // the load-failure text and a hidden icon.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "dns", URL);
        idle();
        assertEquals("The page could not be loaded.", toast());
        assertEquals(View.GONE, game.get().findViewById(R.id.toca_toast_icon).getVisibility());
        View fading = (View) game.get().findViewById(R.id.toca_toast_message).getParent();
        // Runs main-looper tasks one at a time until the fade begins, that is until alpha drops
        // below 1. The cap of 500 tasks keeps a toast that never fades from hanging the test.
        for (int i = 0; i < 500 && fading.getAlpha() == 1f; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        open(LOCAL, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("No internet connection.", toast());
        // The no-connection message shows its icon, unlike the load-failure one checked above.
        assertEquals(View.VISIBLE, game.get().findViewById(R.id.toca_toast_icon).getVisibility());
    }

    /** A second call within two seconds opens nothing, even after the first page closed. */
    @Test
    public void secondCallTooSoonIgnored() throws Exception {
        open(URL, false);
        game.get().onBackPressed();
        idle();
        // Called directly, without the reset open() does, so the earlier open still counts against
        // it.
        NativeBridge.INSTANCE.OpenWebView(URL, "Again", "D", true, true, false);
        idle();
        assertNull(game.get().findViewById(R.id.tocawebview_webview));
        assertFalse(unity().contains(sent("Again", "ok")));
    }

    /** On Nextbook a prompt comes first: cancel sends the disappear callback, continue opens, a pause or back dismisses it with the callback. */
    @Test
    public void nextbookPrompt() throws Exception {
        TocaConfiguration.platform = TocaConfiguration.Platform.Nextbook;
        // Returns null because on Nextbook the prompt is shown in place of the page, and OnAppear
        // is not sent yet.
        assertNull(open(URL, false));
        assertFalse(unity().contains(sent("OnAppear", "ok")));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(unity().contains(sent("OnDisappear", "ok")));
        assertNull(open(URL, false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(game.get().findViewById(R.id.tocawebview_webview));
        game.get().onBackPressed();
        open(URL, false);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Pausing the activity dismisses the showing prompt.
        game.pause();
        assertFalse(prompt.isShowing());
        // Three disappear callbacks so far: the cancel, the back press that closed the page, and
        // the pause that dismissed the prompt.
        assertEquals(3, Collections.frequency(unity(), sent("OnDisappear", "ok")));
        game.resume();
        open(URL, false);
        // Back on the prompt itself dismisses it and sends the fourth.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertEquals(4, Collections.frequency(unity(), sent("OnDisappear", "ok")));
    }
}
