package com.renratia.xwalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.TocaWebView;
import com.renratia.view.WebViewJavascriptInterface;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewDialogFragment extends DialogFragment {
	
	public static final String TAG = "WebViewDialogFragment";
	public static final String DIALOG_FRAGMENT_TAG = TAG;
	private static final String ARGS_TAGS = "tags";
	private static final String ARGS_URL = "url";	// Argument key for the webview url.

	public static final String savedUrlKey = "savedUrl";	// Key under which the url is saved in the instance state.
	
	public static boolean ShouldCloseWebViewOnPause;		// Should close webview once focus is lost?

	private String url;					// Web URL
	public boolean webLoadError;		// Did web load fail?
	
	private UnityWebViewTags tags;
	
	private XWalkView webView;			// The XWalk WebView
	
	// Static factory method
	public static WebViewDialogFragment newInstance(UnityWebViewTags tags, String url) {
		// Tags must be Serializable to be stored in the argument bundle and restored after
		// recreation.
		WebViewDialogFragment frag= new WebViewDialogFragment();
        Bundle args= new Bundle();
        args.putSerializable(ARGS_TAGS, tags);
        args.putString(ARGS_URL, url);
        frag.setArguments(args);
        return frag;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Verify if params have been sent by the factory method.
		if(getArguments() == null) {
			Logging.log(TAG, "onCreate() -> " + "getArguments returns null in WebViewDialogFragment.onCreate");
		}
		else {
			Logging.log(TAG, "onCreate() -> " + "URL: " + getArguments().getString(ARGS_URL));
			url = getArguments().getString(ARGS_URL);
			tags = (UnityWebViewTags)getArguments().getSerializable(ARGS_TAGS);
		}
		// Must run before onCreateDialog so the full-screen dialog theme is applied to the dialog
		// it builds.
		setStyle(STYLE_NORMAL, R.style.RenraTiaTheme_Dialog_Fullscreen);
	}
	
	// Creates the dialog without a title, filling the screen.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logging.log(TAG, "onCreateDialog() -> url: " + ((url != null) ? url : "null"));
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// remove the title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // make the dialog fill the screen
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		Logging.log(TAG, "onDestroy()");
		super.onDestroy();
		// tags is read without a null check; if the fragment was created without arguments,
		// onCreate leaves it null and this line throws.
		UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "");
		if(webView != null) {
			webView.onDestroy();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Make the dialog fill the screen.
	    Dialog dialog = getDialog();
	    if (dialog != null) {
	        int width = ViewGroup.LayoutParams.MATCH_PARENT;
	        int height = ViewGroup.LayoutParams.MATCH_PARENT;
	        // Repeated here because some windows reset their layout once shown; onCreateDialog
	        // alone may not keep the dialog full screen.
	        dialog.getWindow().setLayout(width, height);
	    }
	    
	    Logging.log(TAG, "onStart() -> WebView is: " + ((webView == null) ? "null" : "exists") + ". Loading url: " + ((url == null) ? "null" : url));
		if(webView != null) {
			// Reloads the stored url on every start, so returning to the dialog restarts the page
			// instead of keeping its navigation.
			webView.load(url, null);
		}
	}
	
	@Override
	public void onResume() {
		Logging.log(TAG, "onResume()");
		super.onResume();
		if(webView != null) {
			webView.resumeTimers();
			webView.onShow();
		}
	}
	
	@Override
	public void onPause() {
		Logging.log(TAG, "onPause()");
		super.onPause();
		
		if(url != null) {
			// The url stored here is the one passed to newInstance, not the page the user
			// navigated to.
			SaveUrlIntoSharedPrefs();
		}
		
		if(webView != null) {
			webView.pauseTimers();
			webView.onHide();
			if(ShouldCloseWebViewOnPause) {
				// Only the fragment registered under DIALOG_FRAGMENT_TAG is dismissed; if this
				// instance was shown under another tag, the lookup finds nothing and the dialog
				// stays open.
				Fragment frag = getFragmentManager().findFragmentByTag(WebViewDialogFragment.DIALOG_FRAGMENT_TAG);
				if(frag != null) {
					WebViewDialogFragment webViewFrag = (WebViewDialogFragment)frag;
					webViewFrag.dismiss();
				}
			}
		}
	}

	
	/**
	 * Receives callbacks from webView when its loading status changes.
	 */
	private class SBXWalkUIClient extends XWalkUIClient {
		public SBXWalkUIClient(XWalkView view) {
			super(view);
		}

		@Override
		public void onPageLoadStopped(XWalkView view, String url,
				LoadStatus status) {
			super.onPageLoadStopped(view, url, status);
			// webLoadError is set by the resource client on any resource failure, so a page that
			// finishes with one failed resource still closes the dialog. It is reset first so the
			// next load starts clean.
			if (status == LoadStatus.FAILED || webLoadError) {
				webLoadError = false;
				Logging.logError(TAG, "Could not load web page.");
				Fragment frag = getFragmentManager().findFragmentByTag(WebViewDialogFragment.DIALOG_FRAGMENT_TAG);
				// Close dialog if load failed.
				if(frag != null) {
					WebViewDialogFragment webViewFrag = (WebViewDialogFragment) frag;
					webViewFrag.dismiss();
					// Runs the dismissal immediately, so the fragment is gone from the manager
					// before this callback returns.
					getFragmentManager().executePendingTransactions();
				}
				else {
					Logging.logError(TAG, "WebViewDialogFragment is null.");
				}
				
			} else if (status == LoadStatus.CANCELLED) {
				Logging.log(TAG, "The page load was cancelled.");
			} else if (status == LoadStatus.FINISHED) {
				Logging.log(TAG, "The page load was finished.");
			}
		}
	}
	
	/**
	 * Callbacks that get called within and are relevant to loading a resource.
	 * Includes:
	 * 	- load error, 
	 * 	- intercepted load request, 
	 * 	- custom link.
	 */
	private class SBXWalkResourceClient extends XWalkResourceClient {
		public SBXWalkResourceClient(XWalkView view) {
			super(view);
		}

		/**
		 * Logs the intercepted request and uses the default behaviour.
		 */
		@Override
		public WebResourceResponse 
		shouldInterceptLoadRequest(XWalkView view, String url) {	
		    Logging.log(TAG, "shouldInterceptLoadRequest(view, " + url +")");  
			return super.shouldInterceptLoadRequest(view, url);
		}
		
		/**
		 * Detects whether the requested url is a non-HTTP link. If so, sends message 
		 * to unity and closes the dialog.
		 */
		public boolean 
		shouldOverrideUrlLoading(XWalkView view, String url) {
		    Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + tags.shouldForwardNonHttpLinks());
		    if(tags.shouldForwardNonHttpLinks()) {
		        // Catch non-HTTP links
		        if(url == null || !url.toLowerCase().startsWith("http")) {
		            // Send message to Unity
		        	UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
	        		dismiss();
	        		// The forwarded link is not loaded by the webview.
	        		return true;
		        }
		    }
			return false;
		}

		@Override
		public void onReceivedLoadError(XWalkView view, int errorCode,
				String description, String failingUrl) {
			Logging.logError(TAG, "Could not load web page resources.");
			Logging.logError(TAG, "{ " + "ErrorCode: " + errorCode + ", " + 
							 "Description: " + description + ", " + 
							 "FailingUrl: " + failingUrl + " " +
							 "}");
			super.onReceivedLoadError(view, errorCode, description, failingUrl);
			webLoadError = true;
		}
	}
	

	// Command line switches for the XWalk runtime.
	static final String[] INIT_SWITCHES = {
								"Xwalk",
								"--disable-pull-to-refresh-effect",
								"--disable-overscroll-edge-effect",
								"--disable-pinch",
							};

	/**
	 * Builds the user interface: a root layout holding the XWalkView.
	 */
	@SuppressLint("RtlHardcoded")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logging.log(TAG, "onCreateView()");
		
		// Initialize the Chromium command line with the XWalk switches.
		if(!CommandLine.isInitialized()) {
	        CommandLine.init(INIT_SWITCHES);
	    }
		
		// Build rootLayout and webview.
		FrameLayout rootLayout = new FrameLayout(getActivity());
		// Created only here, so the onStart, onResume and onPause callbacks find a null webView
		// until the view exists and skip their webview work.
		webView = new XWalkView(getActivity(), getActivity());
		rootLayout.addView(webView);
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setX(0);
		webView.setY(0);
		
		// The cache is cleared on every view creation, so each opening of the dialog fetches the
		// page again.
		webView.clearCache(true);
		
		webView.setUIClient(new SBXWalkUIClient(webView));
		webView.setResourceClient(new SBXWalkResourceClient(webView));
		
		// Set on every view creation, so after the first onCreateView the dialog is always
		// dismissed when it loses focus, regardless of any value set before.
		ShouldCloseWebViewOnPause = true;
		
		if(Logging.isDebuggingEnabled()) {
			XWalkPreferences.setValue("remote-debugging", true);
		}
		
		// Set javascript interface.
		webView.addJavascriptInterface(new WebViewJavascriptInterface(new TocaWebView.OnJavascriptEventListener() {
			@Override
			public void onJavascriptCloseEvent() {
				dismiss();
			}
		}), "TocaGrowTool");
		
		return rootLayout;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(url != null) {
			// Nothing in this class reads savedUrlKey back; after recreation the url comes from
			// the arguments in onCreate.
			outState.putString(savedUrlKey, url);
		}
	}
	
	/**
	 * Forwards activity results to the XWalk webview.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(webView != null) {
			webView.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Logging.logError(TAG, "webView is null");
		}
	}
	
	
	public void SaveUrlIntoSharedPrefs() {
		// Write the current url to shared preferences.
		if(url != null) {
			Activity act = getActivity();
			if(act != null) {
				SharedPreferences sharedPrefs = act.getSharedPreferences(act.getPackageName(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Uses the same literal as savedUrlKey, but in a preferences file named after the
				// package rather than the instance state bundle. commit() writes synchronously on
				// the calling thread.
				editor.putString("savedUrl", url);
				editor.commit();
			}
		}
	}
}
