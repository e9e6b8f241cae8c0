/*
 * Drives a VideoView through a play/pause button and a seek bar inflated into the given parent.
 * The constructor inflates the layout and calls init, which leaves seeking disabled.
 * setVideoLengthMillis then supplies the duration and turns seeking on. While the user drags the
 * bar, playback pauses, and each progress step seeks to the matching fraction of the duration.
 */
package com.renratia.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

public class TBMediaController {
    /**
     * The bar runs from 0 to 1000, so each step is one thousandth of the video.
     */
    private static final int SEEK_MAX = 1000; // Steps: 0.1%
    @SuppressWarnings("FieldCanBeLocal")
    private long videoLengthMillis = -1;
    private VideoView mVideoView;
    private ImageButton mPausePlayButton;
    private SeekBar mSeekBar;
    private ViewGroup mContainer;

    private boolean videoViewPrepared = false;
    private boolean shouldResumePlayer = false;


    @SuppressWarnings("SameParameterValue")
    public TBMediaController(final ViewGroup parent, final VideoView videoView, final Context context) {
        mVideoView = videoView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null parent, inflate attaches the layout to it and returns the parent itself,
        // so mContainer is parent and the lookups below search all of it.
        mContainer = (ViewGroup) inflater.inflate(R.layout.mediacontroller_layout, parent);
        mPausePlayButton = (ImageButton) mContainer.findViewById(R.id.mediacontroller_playpause);
        mSeekBar = (SeekBar) mContainer.findViewById(R.id.mediacontroller_seekbar);
        init();
    }

    public void init() {
        // Defaults, will be overridden once video starts.
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPausePlayButton.setOnClickListener(v -> {
            // The button toggles on the view's live playing state, then shows pause while playing
            // and play while paused.
            boolean play = !mVideoView.isPlaying();
            if (play) mVideoView.start(); else mVideoView.pause();
            mPausePlayButton.setImageResource(play ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        });
        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setProgress(0); // FIXME: set it depending on what video current pos is (may be different from zero)
        mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
        mSeekBar.setEnabled(false); // this will be enabled once video is prepared
    }


    private void onDestroy() {
        videoViewPrepared = false;
        mVideoView.setOnPreparedListener(null);
        // VideoView has setOnInfoListener only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) mVideoView.setOnInfoListener(null);
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);
        mVideoView = null;
        mSeekBar = null;
        mPausePlayButton = null;
    }

    /**
     * Marks the player prepared: it enables the bar, shows the pause icon and lets seek-bar events
     * reach the VideoView.
     */
    public void setVideoLengthMillis(final long videoLengthMillis_) {
        videoLengthMillis = videoLengthMillis_;
        mSeekBar.setEnabled(true);
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_pause);
        videoViewPrepared = true;
    }

    private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The product is computed as a long before dividing, so large durations don't
            // overflow. For a 120000 ms video, progress 250 seeks to 120000 * 250 / 1000 = 30000
            // ms. Any progress change seeks, whatever fromUser says.
            if (videoViewPrepared) mVideoView.seekTo((int) (videoLengthMillis * progress / SEEK_MAX));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoViewPrepared && mVideoView.isPlaying()) {
                mVideoView.pause();
                // Remembered so that only a drag begun during playback restarts it; a paused video
                // stays paused after the drag.
                shouldResumePlayer = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (videoViewPrepared && shouldResumePlayer) {
                shouldResumePlayer = false;
                mVideoView.start();
            }
        }
    }
}
