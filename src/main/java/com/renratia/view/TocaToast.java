/*
 * Shows a custom toast, a message with an optional icon, as an overlay at the bottom of an
 * activity's root container, through one shared instance. A new toast is inflated and added while
 * transparent. On its first layout it fades in, and the main-thread handler schedules outAnimator
 * two seconds later, which fades it out and removes it. A call while a toast is showing instead
 * rewrites its text and icon and restarts the two-second timer. The fields _context, _container
 * and _isShowing carry this state between calls, and every view change runs on the UI thread.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static TocaToast _instance;
    private final static String TAG = TocaToast.class.getSimpleName();
    /**
     * True from a toast's first layout until its fade-out starts; it decides between updating the
     * current toast and building a new one.
     */
    private boolean _isShowing = false;
    /**
     * Bound to the main looper, so delayed runs of outAnimator execute on the UI thread, and
     * removeCallbacksAndMessages(null) can drop a pending fade-out.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Activity _context = null;
    private ViewGroup _container = null;
    public enum ToastIcon {
        OK,
        FAIL,
        NONE
    }

    public static TocaToast getInstance() {
        if (_instance == null) {
            _instance = new TocaToast();
        }

        return _instance;
    }

    /**
     * Clears _isShowing before fading, so a call during the 300 ms fade builds a new toast. The
     * end action removes the view and clears both fields on the UI thread, after checking both for
     * null.
     */
    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {
            if (_context != null && _container != null) {
                _isShowing = false;
                _container.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        _context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_context != null && _container != null) {
                                    ((ViewGroup) _container.getParent()).removeView(_container);
                                    _container = null;
                                    _context = null;
                                }
                            }
                        });
                    }
                }).start();
            } else {
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
            }
        }
    };

    /**
     * OK maps to toast_ok and any other icon to toast_fail; both callers skip NONE before calling.
     */
    private void setIcon(final Activity context, final ImageView imageView, final ToastIcon icon) {
        int drawableId;
        if (icon == ToastIcon.OK) {
            drawableId = R.drawable.toast_ok;
        } else {
            drawableId = R.drawable.toast_fail;
        }

        // Context.getDrawable exists from API 21; older versions use the Resources call instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageDrawable(context.getApplicationContext().getDrawable(drawableId));
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(drawableId));
        }
    }

    /**
     * The Activity passed in is kept in _context until the toast's fade-out ends, and its root
     * container hosts the overlay.
     */
    public void toastMessage(final Activity context, final String message, final ToastIcon icon, int toastDuration) {

        if (_isShowing && _context != null && _container != null) {
            // Drops the pending fade-out so the updated toast gets a full two seconds again.
            handler.removeCallbacksAndMessages(null);

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update toast
                    TextView tv = ((TextView) _container.findViewById(R.id.toca_toast_message));
                    tv.setText(message);

                    ImageView imageView = ((ImageView) _container.findViewById(R.id.toca_toast_icon));
                    // NONE hides the icon; any other value shows it again and sets its drawable,
                    // so an earlier NONE is undone.
                    imageView.setVisibility(icon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
                    if (icon != ToastIcon.NONE) setIcon(context, imageView, icon);


                    Logging.log(TAG, "Will call Animate out in two seconds.");
                    // todo - use duration arg.
                    handler.postDelayed(outAnimator, 2000);
                }
            });

        } else {
            // new toast
            _context = context;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logging.log(TAG, "Now on UI thread, will post toast message: " + message);
                    // A toast still fading out, or not yet laid out, is dropped; its cancelled fade
                    // runs no end action, so the new toast keeps the fields.
                    if (_container != null) {
                        _container.animate().cancel();
                        ((ViewGroup) _container.getParent()).removeView(_container);
                    }
                    // Inflated with no parent, so the layout's own root params are dropped and
                    // replaced by the FrameLayout params set below.
                    _container = (ViewGroup) context.getLayoutInflater().inflate(R.layout.toca_toast, null, false);

                    ImageView iconView = ((ImageView) _container.findViewById(R.id.toca_toast_icon));
                    TextView messageView = ((TextView) _container.findViewById(R.id.toca_toast_message));

                    switch (icon) {
                        case OK:
                        case FAIL:
                            setIcon(context, iconView, icon);
                            break;
                        case NONE:
                            iconView.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }

                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf");
                    messageView.setTypeface(font);
                    messageView.setText(message);


                    // Wrap-content size, anchored bottom-centre, with the dimension used as the
                    // left, right and bottom margin and no top margin.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    int margin = (int) context.getResources().getDimension(R.dimen.toast_margins);
                    params.setMargins(margin, 0, margin, margin);

                    _container.setLayoutParams(params);
                    _container.setVisibility(View.VISIBLE);
                    // Starts fully transparent so nothing shows until the fade-in after layout.
                    _container.setAlpha(0);

                    // Uses _context, which was set to this same Activity before the post.
                    ViewUtil.getRootContainer(_context).addView(_container);

                    _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed at once so the fade-in and timer run only for the first
                            // layout, not on every later relayout.
                            _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The flag becomes true only after the first layout, so calls before
                            // then build a second toast in place of this one.
                            _isShowing = true;
                            // fade in
                            _container.animate().alpha(1).setDuration(300).start();
                            Logging.log(TAG, "Will animate in TocaToast");
                            // fade out after two seconds
                            // todo - use duration arg.
                            handler.postDelayed(outAnimator, 2000);
                        }
                    });
                }
            });
        }
    }
}
