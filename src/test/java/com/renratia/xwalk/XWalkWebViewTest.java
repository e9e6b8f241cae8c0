/*
 * Exercises the XWalkView-based web dialog in a Robolectric-started UnityPlayerActivity. A WebView
 * made with its callback names and two "true"/"false" flags shows a WebViewDialogFragment. The
 * tests drive it through display and close, the shadow client's callbacks, the page's TocaGrowTool
 * interface and lifecycle events posted on the default EventBus. Results are read from the
 * fragment manager, the XWalkView's last loaded url and the log of calls made to Unity.
 */
package com.renratia.xwalk;

import static com.renratia.TestSupport.idle;
import static com.renratia.TestSupport.sent;
import static com.renratia.TestSupport.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.renratia.TestSupport;
import com.renratia.TocaConfiguration;
import com.renratia.events.Events;
import com.renratia.tocatrain.UnityPlayerActivity;
import com.renratia.view.WebViewJavascriptInterface;

import java.util.Collections;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class XWalkWebViewTest {
    private static final String URL = "https://example.com/p";
    private ActivityController<UnityPlayerActivity> game;
    private WebView web;

    @Before
    public void setUp() {
        game = TestSupport.startGame();
        web = new WebView("id", "Appear", "Gone", "true", "true");
    }

    @After
    public void tearDown() {
        TestSupport.configure();
        // EventBus.getDefault() is one bus for the whole process, so a WebView left registered
        // would still receive lifecycle events posted by later tests.
        if (EventBus.getDefault().isRegistered(web)) EventBus.getDefault().unregister(web);
        game.pause().stop().destroy();
    }

    private WebViewDialogFragment shown() {
        // Returns null once the dialog has been dismissed and removed.
        return (WebViewDialogFragment) game.get().getFragmentManager().findFragmentByTag("WebViewDialogFragment");
    }

    private XWalkView display() {
        web.display(URL);
        idle();
        // The XWalkView is the first child of the fragment's root view.
        return (XWalkView) ((ViewGroup) shown().getView()).getChildAt(0);
    }

    /** display shows the dialog loading the url with its parameters, once; close sends the disappear callback and dismisses the dialog. */
    @Test
    public void displayAndClose() {
        XWalkView view = display();
        assertTrue(shown().getDialog().isShowing());
        Locale l = Locale.getDefault();
        assertEquals(URL + "?showHomeButton=true&lang=" + l.getLanguage() + "-" + l.getCountry(),
                shadowOf(view).getLastLoadedUrl());
        // A second display while the dialog is up must not send the appear callback again.
        web.display(URL);
        idle();
        assertEquals(1, Collections.frequency(unity(), sent("Appear", "appear")));
        web.close();
        // close sends the callback with "disappear" at once, before the looper runs; once the
        // dismissal has run, the same callback also arrives with an empty message.
        assertTrue(unity().contains(sent("Gone", "disappear")));
        idle();
        assertNull(shown());
        assertTrue(unity().contains(sent("Gone", "")));
        assertTrue(display().isShown());
        web.close();
        idle();
        // With both flags "false" the showHomeButton parameter is left out and only lang remains,
        // for example ?lang=en-US under en_US.
        web = new WebView("id", "Appear", "Gone", "false", "false");
        assertEquals(URL + "?lang=" + l.getLanguage() + "-" + l.getCountry(), shadowOf(display()).getLastLoadedUrl());
    }

    /** A finished page stays; a failed load, a forwarded non-http link and the page's TocaGrowTool.close() close the dialog. */
    @Test
    public void pageEventsClose() {
        XWalkView view = display();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, URL);
        client.shouldOverrideUrlLoading(view, "https://example.com/next");
        idle();
        assertNotNull(shown());
        // onPageFinished follows the error before idling, so the test does not tell which of the
        // two closes the dialog.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "dns", URL);
        client.onPageFinished(view, URL);
        idle();
        assertNull(shown());
        view = display();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:x"));
        idle();
        assertTrue(unity().contains(sent("OnWebViewCustomLink", "mailto:x")));
        assertNull(shown());
        view = display();
        ((WebViewJavascriptInterface) shadowOf(view).getJavascriptInterface("TocaGrowTool")).close();
        idle();
        assertNull(shown());
    }

    /** On Nextbook a prompt comes first; continue shows the page, a pause or back dismisses the prompt and sends the disappear callback once. */
    @Test
    public void nextbookPrompt() {
        TocaConfiguration.platform = TocaConfiguration.Platform.Nextbook;
        web.display(URL);
        idle();
        assertNull(shown());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shown());
        shown().dismiss();
        idle();
        web.display(URL);
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // A PAUSE event on the bus dismisses the showing prompt and sends the disappear callback
        // with "ok".
        EventBus.getDefault().post(new Events.OnLifecycleEvent(Events.Lifecycle.PAUSE));
        assertFalse(prompt.isShowing());
        assertTrue(unity().contains(sent("Gone", "ok")));
        // With no prompt showing, a second PAUSE adds no callback.
        EventBus.getDefault().post(new Events.OnLifecycleEvent(Events.Lifecycle.PAUSE));
        assertEquals(1, Collections.frequency(unity(), sent("Gone", "ok")));
        web.display(URL);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertEquals(2, Collections.frequency(unity(), sent("Gone", "ok")));
        // The prompt was already dismissed by back, so PAUSE finds nothing and the count stays at
        // two.
        EventBus.getDefault().post(new Events.OnLifecycleEvent(Events.Lifecycle.PAUSE));
        assertEquals(2, Collections.frequency(unity(), sent("Gone", "ok")));
    }
}
