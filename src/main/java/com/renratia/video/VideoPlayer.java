package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.FileManager;
import com.renratia.utils.ViewUtil;
import com.renratia.view.TBMediaController;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A full screen layer playing one video over the game, built like TocaWebView: Unity is paused
 * while it is shown and resumed when it closes.
 */
public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener {

    private static final String TAG = VideoPlayer.class.getSimpleName();

    private Activity mActivity;
    private VideoPlayerProperties mProps;
    private VideoPlayerListener listener;
    private ViewGroup mLayer;
    private VideoView mVideoView;
    private TBMediaController mMediaController;
    private int mVideoWidth, mVideoHeight;
    /**
     * Where playback goes on once prepared: the start position at first, the paused position
     * after a pause (the VideoView prepares again when its surface comes back).
     */
    private int mPositionMillis;
    /**
     * Set by close and never cleared, so show does nothing once a close has run.
     */
    private boolean closed = false;

    public VideoPlayer() {
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the video over root, or over the content frame when root is null.
     */
    public void init(@NonNull final Activity activity, @NonNull final VideoPlayerProperties props, @Nullable final ViewGroup root) {
        Logging.log(TAG, "init(" + props + ")");
        mActivity = activity;
        mProps = props;
        // startPos is in seconds. For example, 12 gives 12000 ms.
        mPositionMillis = props.startPos * 1000;

        // A VideoView cannot open a file inside the APK, so a StreamingAssets video is copied out
        // to the same relative path under filesDir first.
        final String path;
        if (props.isAbsolutePath) {
            path = props.movieUri;
        } else {
            // A failed copy is only logged, and playback is still tried from the target path.
            Logging.log(TAG, "Copied asset " + props.movieUri + ": " + FileManager.INSTANCE.copyAssetToInternalStorage(props.movieUri));
            path = new File(activity.getFilesDir(), props.movieUri).getPath();
        }

        // Registered before the views exist, so a DESTROY that comes first still reaches close.
        EventBus.getDefault().register(this);
        if (activity instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) activity).setBackButtonListener(this);
        }
        // Paired with the ResumeUnityEvent that close posts.
        EventBus.getDefault().post(new Events.PauseUnityEvent());

        // Views may only be built on the UI thread, and init may run on another.
        activity.runOnUiThread(() -> show(path, root));
    }

    private void show(String path, @Nullable ViewGroup root) {
        // A close that ran first (e.g. DESTROY) leaves nothing to show.
        if (closed) return;

        ViewGroup parent = root != null ? root : ViewUtil.getRootContainer(mActivity);
        mLayer = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.video, parent, false);
        // The colour parts are fractions from 0 to 1. For example, alpha 0.5 gives 127.
        mLayer.setBackgroundColor(Color.argb((int) (mProps.alpha * 255), (int) (mProps.red * 255),
                (int) (mProps.green * 255), (int) (mProps.blue * 255)));
        // The layer's size changes after a rotation only on a later layout pass, so the video is
        // laid out again whenever it does.
        mLayer.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // Only size changes count, not moves. The relayout is posted so it runs after the
            // current layout pass instead of inside it.
            if (r - l != oldR - oldL || b - t != oldB - oldT) v.post(this::layoutVideo);
        });
        if (mProps.closeOnClick) {
            mLayer.setOnClickListener(v -> close());
        }

        mVideoView = (VideoView) mLayer.findViewById(R.id.video_view);
        if (mProps.showCloseButton) {
            View closeButton = mLayer.findViewById(R.id.video_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> close());
        }
        if (mProps.showUi) {
            // Without showUi this stays null, and its use in onPrepared checks for that.
            mMediaController = new TBMediaController(mLayer, mVideoView, mActivity);
        }

        mVideoView.setOnPreparedListener(mp -> {
            Logging.log(TAG, "onPrepared()");
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            layoutVideo();
            if (mMediaController != null) {
                mMediaController.setVideoLengthMillis(mVideoView.getDuration());
            }
            // Seeking on every prepare resumes from mPositionMillis, both on the first start and
            // after a pause.
            mVideoView.seekTo(mPositionMillis);
        });
        mVideoView.setOnCompletionListener(mp -> {
            Logging.log(TAG, "onCompletion()");
            if (listener != null) {
                listener.onVideoPlaybackComplete();
            }
            if (mProps.closeOnFinish) {
                close();
            }
        });
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            Logging.logError(TAG, "Cannot play " + path + " (" + what + ", " + extra + ")");
            close();
            // true marks the error as handled, so VideoView shows no error dialog and does not
            // call the completion listener.
            return true;
        });

        parent.addView(mLayer);
        mVideoView.setVideoPath(path);
        // A start before prepare is remembered by VideoView, and playback begins once prepared.
        mVideoView.start();
    }

    /**
     * Sizes the video to the layer: ASPECT_FIT scales it to fit (letterboxed), ASPECT_FILL to
     * cover (cropped), both centred; FILL stretches it over the whole layer.
     */
    private void layoutVideo() {
        // Nothing is sized before onPrepared reports the video's size, or after close. A zero size
        // would make the scale infinite.
        if (mVideoView == null || mVideoWidth == 0 || mVideoHeight == 0) return;

        Point size = ViewUtil.getViewDimension(mLayer);
        int width = size.x, height = size.y;
        if (mProps.aspectRatio != VideoPlayerProperties.AspectRatio.FILL) {
            // For example, a 1920x1200 layer and a 1280x720 video give scaleX 1.5 and scaleY 1.67.
            // ASPECT_FIT gives 1920x1080; ASPECT_FILL gives 2133x1200, cropped at the sides.
            float scaleX = (float) size.x / mVideoWidth, scaleY = (float) size.y / mVideoHeight;
            float scale = mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT
                    ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
            width = Math.round(mVideoWidth * scale);
            height = Math.round(mVideoHeight * scale);
        }
        Logging.log(TAG, String.format("layoutVideo() -> %sx%s in %sx%s", width, height, size.x, size.y));
        // These params belong to a FrameLayout parent, and the centring depends on that.
        mVideoView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    private void close() {
        // The back button, a click, completion, an error and DESTROY can all reach this. Only the
        // first call does anything.
        if (closed) return;
        closed = true;
        Logging.log(TAG, "close()");

        if (listener != null) {
            listener.onVideoWillDisappear();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mActivity instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) mActivity).setBackButtonListener(null);
        }

        // Views may only be touched on the UI thread.
        mActivity.runOnUiThread(() -> {
            // mLayer is null when close ran before show built the layer. Unity is resumed either
            // way.
            if (mLayer != null) {
                mVideoView.stopPlayback();
                ((ViewGroup) mLayer.getParent()).removeView(mLayer);
                mLayer = null;
                mVideoView = null;
                mMediaController = null;
            }
            EventBus.getDefault().post(new Events.ResumeUnityEvent());
            // Posted only once the layer is gone: the game activity finds its overlay next to
            // the top-most leaf view of the content frame, which is inside the layer while it is
            // shown.
            if (mProps.removeIntroOverview) {
                EventBus.getDefault().post(new Events.RemoveOverlayEvent());
            }
        });
    }

    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed()");
        close();
        return true;
    }

    @Subscribe
    public void onConfigurationChanged(Events.OnConfigurationChangedEvent event) {
        Logging.log(TAG, "onConfigurationChanged()");
        // layoutVideo changes layout params, so it runs on the UI thread.
        mActivity.runOnUiThread(this::layoutVideo);
    }

    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", event.getEvent()));
        switch (event.getEvent()) {
            case PAUSE:
                if (mVideoView != null) {
                    // 0 while not yet prepared, when the start position must stay.
                    int position = mVideoView.getCurrentPosition();
                    if (position > 0) mPositionMillis = position;
                    mVideoView.pause();
                }
                if (listener != null) {
                    listener.onPause();
                }
                break;
            case RESUME:
                if (mVideoView != null) {
                    // start is called on every RESUME, whatever the playback state was before the
                    // pause.
                    mVideoView.start();
                }
                if (listener != null) {
                    listener.onResume();
                }
                break;
            case DESTROY:
                // Closing also unregisters from the bus and posts ResumeUnityEvent.
                close();
                break;
        }
    }

    /**
     * A VideoView that takes the size it is laid out with; the framework's keeps the video's
     * aspect ratio, which FILL must not.
     */
    public static class SizedVideoView extends VideoView {
        public SizedVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With a default of 0, EXACTLY and AT_MOST specs give their size, and UNSPECIFIED
            // gives 0.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }
    }

    /**
     * Callbacks for the player's owner. The listener may be left unset, since every call checks
     * for null.
     */
    public interface VideoPlayerListener {
        void onVideoWillDisappear();

        void onVideoPlaybackComplete();

        void onPause();

        void onResume();
    }
}
