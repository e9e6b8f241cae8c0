/*
 * Bridges Unity calls to a native web view shown as a dialog fragment, and reports appear and
 * disappear back to Unity through callback names held in the tags. On the platform selected in
 * configuration, display() first shows a confirmation alert. It registers with EventBus while that
 * alert is up so a pause can dismiss it and report it as closed. On other platforms, or after the
 * user confirms, _display() adds query parameters to the URL, sends the appear callback and posts
 * a DisplayRunnable to the UI thread. The runnable is kept so that a later display or close can
 * dismiss the fragment it created.
 */
package com.renratia.xwalk;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.events.Events;
import com.renratia.events.PausableDialog;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WebView {
    private static final String TAG = WebView.class.getSimpleName();

    /**
     * The pending confirmation alert and its disappear callback; non-null only from showing the
     * prompt until a button, a cancel or a pause clears it.
     */
    private PausableDialog dialog = null;
    private UnityWebViewTags tags;
    /**
     * The last posted display task, kept so that a new display or a close can dismiss the fragment
     * it made.
     */
    private DisplayRunnable runnable;
    private boolean shouldAppendHomeButtonParam;

    public WebView(String webViewId, String callbackDidAppear, String callbackDidDisappear, String shouldAppendHomeButtonParam, String shouldForwardInternalHrefs) {

        this.tags = new UnityWebViewTags(webViewId,
                callbackDidAppear,
                callbackDidDisappear,
            shouldForwardInternalHrefs != null && shouldForwardInternalHrefs.equals("true"));
        // The two flags are parsed differently: forwarding needs exactly "true", while this one is
        // trimmed and case-insensitive, so " TRUE " turns the home button on.
        this.shouldAppendHomeButtonParam = (shouldAppendHomeButtonParam != null && shouldAppendHomeButtonParam.trim().toLowerCase().equals("true"));
    }

    @Deprecated
    public WebView(String webViewId, String callbackDidAppear, String callbackDidDisappear, String shouldAppendHomeButtonParam) {
        // Delegates with internal href forwarding turned off.
        this(webViewId, callbackDidAppear, callbackDidDisappear, shouldAppendHomeButtonParam, "false");
    }

    private class DisplayRunnable implements Runnable {
        private String _url;
        private UnityWebViewTags _tags;
        private WebViewDialogFragment _fragment;

        private DisplayRunnable(String url, UnityWebViewTags tags) {
            _url = url;
            _tags = tags;
        }

        @Override
        public void run() {

            Logging.log("WebView.DisplayRunnable", "run()");

            // The fragment is stored on the UI thread, where dismiss() also reads it.
            _fragment = WebViewDialogFragment.newInstance(_tags, _url);
            _fragment.show(UnityPlayer.currentActivity.getFragmentManager(), "WebViewDialogFragment");
        }

        public void dismiss() {
            // Runs on the UI thread after run(), so a close right after display finds the fragment.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_fragment != null) _fragment.dismiss();
                }
            });
        }
    }

    public void dismiss() {
        if(null != this.runnable) {
            this.runnable.dismiss();
        }
    }

    @Subscribe
    public void onLifecycleEvents(Events.OnLifecycleEvent event) {
        // Only PAUSE is handled; other lifecycle events are ignored.
        if(event.getEvent() == Events.Lifecycle.PAUSE) {
            Logging.log(TAG, "onLifecycleEvents");
            if(dialog != null) {
                Logging.log(TAG, "OnPauseEvent -> Will dismiss dialog.");
                dialog.getDialog().dismiss();
                // Reports the prompt as closed through its stored callback, the same way a cancel
                // does, then clears the state so later pauses do nothing.
                UnityMessenger.sendMessage("TocaGrowTool", dialog.getCallback(), "ok");
                cleanDialog();
            }
        }
    }

    private void cleanDialog() {
        this.dialog = null;
        // The guard matters because cleanDialog() and close() can both run for the same instance.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void display(final String url) {
        String warningMessage = null;

        // Only this platform goes through the prompt; every other platform shows the page at once.
        if(TocaConfiguration.Platform.Nextbook == TocaConfiguration.platform) {

            warningMessage = (String) UnityPlayer.currentActivity.getText(R.string.nextbook_native_prompt_message);
            Logging.log(TAG, "Building for NextBook. Showing alert with message: "+warningMessage+"...");

            // Registration happens before the alert is posted, so a pause while it is up reaches
            // onLifecycleEvents.
            if(!EventBus.getDefault().isRegistered(this)) {
                Logging.log(TAG, "Registering for eventbus...");
                EventBus.getDefault().register(this);
            }

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, R.style.RenraTiaTheme_Dialog);
                    builder.setPositiveButton(R.string.nextbook_native_prompt_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the prompt state before showing, so a later pause no longer
                            // dismisses the alert or reports it.
                            cleanDialog();
                            WebView.this._display(url);
                        }
                    });
                    builder.setNegativeButton(R.string.nextbook_native_prompt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "ok");
                            cleanDialog();
                        }
                    });
                    // Back or a tap outside cancels the prompt, which Unity hears as a cancel.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "ok");
                            cleanDialog();
                        }
                    });
                    builder.setMessage(R.string.nextbook_native_prompt_message).setTitle(null);
                    // The dialog is assigned inside this UI-thread task, so a pause that arrives
                    // before the task runs finds no dialog to dismiss.
                    dialog = new PausableDialog(builder.create(), tags.getCallbackDidDisappear());
                    dialog.getDialog().show();
                }
            });
        }
        else {
            _display(url);
        }
    }

    public void _display(String url) {
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        // An existing fragment under the shared tag means a web view is already up; the call then
        // only logs and sends no appear callback.
        Fragment prev = fragmentManager.findFragmentByTag("WebViewDialogFragment");
        if(prev != null) {
            Logging.log(TAG, String.format("display() -> WebView seems to be showing already. Fragmentmanager.findfragmentbytag status: %s. Url: %s", prev == null, url));
        }
        else {
            Logging.log(TAG, "display("+url+")");

            // The language parameter is always requested; the home button parameter only when the
            // constructor flag is set.
            String result = appendParams(url, true, shouldAppendHomeButtonParam);

            UnityMessenger.sendMessage("TocaGrowTool", this.tags.getCallbackDidAppear(), "appear");

            //Fire the dialog onto the UI thread
            if(null != this.runnable) {
                // The old dismissal is posted before the new display task, so the previous
                // fragment is removed first.
                this.runnable.dismiss();
            }
            this.runnable = new DisplayRunnable(result, tags);
            UnityPlayer.currentActivity.runOnUiThread(this.runnable);
        }
    }

    /**
     * Adds only the parameters that are absent and leaves existing ones alone. For example,
     * "page?a=1" with both flags on and an English US locale becomes
     * "page?a=1&showHomeButton=true&lang=en-US". Any exception returns the input unchanged.
     */
    private String appendParams(String input, boolean shouldAppendLanguage, boolean shouldAppendHomeButton) {
        String tmpInput = input;
        if(shouldAppendLanguage || shouldAppendHomeButton) {
            try {
                Uri src = Uri.parse(input);
                Uri.Builder builder = null;
                if (shouldAppendHomeButton) {
                    String queryValue = src.getQueryParameter("showHomeButton");
                    if (queryValue == null) {
                        builder = src.buildUpon();
                        src = builder.appendQueryParameter("showHomeButton", "true").build();
                    }
                }
                if (shouldAppendLanguage) {
                    String queryValue = src.getQueryParameter("lang");
                    if (queryValue == null) {
                        // Reuses the builder, which already carries showHomeButton, so both
                        // parameters end up in the result.
                        if (builder == null) {
                            builder = src.buildUpon();
                        }
                        // A locale with no country gives a value such as "en-".
                        src = builder.appendQueryParameter("lang", String.format("%s-%s",
                            Locale.getDefault().getLanguage(),
                            Locale.getDefault().getCountry())).build();
                    }
                }
                tmpInput = src.toString();
            } catch (Exception ex) { }
        }
        return tmpInput;
    }

    public void close() {
        Logging.log(TAG, "WebView.close(). ");

        // The disappear callback is sent even if nothing was displayed.
        UnityMessenger.sendMessage("TocaGrowTool", this.tags.getCallbackDidDisappear(), "disappear");

        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Does nothing if display never reached _display().
        this.dismiss();
    }

    public UnityWebViewTags getTags() {
        return tags;
    }
}
