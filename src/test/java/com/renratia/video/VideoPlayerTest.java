/*
 * Checks the video layer the native bridge opens over the game's content frame, in three modes.
 * Movie-as-view has controls, the intro fills the screen, and with-properties stays open at the
 * end. Each test triggers a bridge call, takes the topmost content child as the layer, and drives
 * the VideoView through Robolectric's shadow listeners. It then asserts on the layer's parent, the
 * white overlay and the order of messages recorded for Unity. Any packaged asset works as MOVIE,
 * since only the copied file and the path passed to the view are checked.
 */
package com.renratia.video;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.NativeBridge;
import com.renratia.R;
import com.renratia.TestSupport;
import com.renratia.tocatrain.UnityPlayerActivity;
import com.renratia.utils.ViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static com.renratia.TestSupport.idle;
import static com.renratia.TestSupport.sent;
import static com.renratia.TestSupport.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String MOVIE = "fonts/vag_rounded_bold.ttf";
    /**
     * Each expected message is built by TestSupport.sent in the same form the player records.
     */
    private static final String APPEAR = sent("InvokeOnVideoWillAppear", "ok");
    private static final String DONE = sent("InvokeOnVideoPlaybackComplete", "ok");
    private static final String GONE = sent("InvokeOnVideoDidDisappear", "ok");

    private ActivityController<UnityPlayerActivity> game;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBridge();
        game = TestSupport.startGame();
        content = ViewUtil.getRootContainer(game.get());
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    /** The topmost view of the content frame: the video layer while it shows. */
    private ViewGroup layer() {
        idle();
        // Idling first lets a posted add of the layer run, so the last child is the newly shown
        // video layer.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** Whether the game activity's white overlay (a plain View) is still in the content frame. */
    private boolean overlay() {
        idle();
        for (int i = 0; i < content.getChildCount(); i++) {
            // The exact class View is compared, so subclasses such as the video layer or tiles
            // never count as the overlay.
            if (content.getChildAt(i).getClass() == View.class) return true;
        }
        return false;
    }

    private ShadowVideoView video(View layer) {
        return shadowOf((VideoView) layer.findViewById(R.id.video_view));
    }

    /** PlayMovieAsView shows a black layer with controls over a paused Unity; its end closes it. */
    @Test
    public void playMovieAsViewPlaysAssetAndClosesAtEnd() {
        assertTrue(overlay());
        NativeBridge.INSTANCE.PlayMovieAsView(MOVIE, 0, 0, 0, 1, 0, 1, true, true, true, true, true, true);
        ViewGroup layer = layer();
        List<String> u = unity();
        // A pause() recorded after the appear message shows Unity is paused once the layer
        // announces itself.
        assertTrue(u.lastIndexOf("pause()") > u.indexOf(APPEAR));
        assertTrue(u.indexOf(APPEAR) >= 0);
        assertEquals(Color.argb(255, 0, 0, 0), ((ColorDrawable) layer.getBackground()).getColor());
        // An asset path is copied to the same relative path under the files dir, and the view
        // plays that copy.
        File copy = new File(game.get().getFilesDir(), MOVIE);
        assertTrue(copy.isFile());
        assertEquals(copy.getPath(), video(layer).getVideoPath());
        assertEquals(ShadowVideoView.START, video(layer).getCurrentVideoState());
        assertEquals(View.VISIBLE, layer.findViewById(R.id.video_close).getVisibility());
        View seekBar = layer.findViewById(R.id.mediacontroller_seekbar);
        // The seek bar stays disabled until the player reports prepared, and the prepared callback
        // enables it.
        assertFalse(seekBar.isEnabled());
        video(layer).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(seekBar.isEnabled());

        video(layer).getOnCompletionListener().onCompletion(null);
        idle();
        u = unity();
        int done = u.indexOf(DONE), gone = u.indexOf(GONE);
        // The order must be complete, then disappear, then a resume() after the disappear.
        assertTrue(done >= 0 && gone > done && u.lastIndexOf("resume()") > gone);
        assertNull(layer.getParent());
        // Closing at the end of a movie-as-view also removes the white overlay.
        assertFalse(overlay());
    }

    /** The media bar's button pauses and plays with the matching icon; a drag of the seek bar plays on. */
    @Test
    public void mediaBarPlayPauseAndSeekDrag() {
        NativeBridge.INSTANCE.PlayMovieAsView(MOVIE, 0, 0, 0.5f, 1, 0, 1, true, false, false, true, true, false);
        ViewGroup layer = layer();
        VideoView view = layer.findViewById(R.id.video_view);
        ShadowVideoView video = shadowOf(view);
        // The duration is set before prepared so the controller has a length to scale the seek bar
        // against.
        video.setDuration(60000);
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        ImageButton button = layer.findViewById(R.id.mediacontroller_playpause);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        // performClick returns true only when a click listener is attached, which shows the button
        // is wired up.
        assertTrue(button.performClick());
        assertFalse(view.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(view.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        SeekBar seekBar = layer.findViewById(R.id.mediacontroller_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Progress 250 gives 15000 ms of a 60000 ms video, which fits a seek bar of 1000 steps.
        drag.onProgressChanged(seekBar, 250, true);
        drag.onStopTrackingTouch(seekBar);
        // Once the drag ends, playback continues at the new position instead of staying paused.
        assertTrue(view.isPlaying());
        assertEquals(15000, view.getCurrentPosition());
    }

    /** PlayIntroMovie fills the screen, closes on a tap (removing the overlay) and at its end. */
    @Test
    public void introMovieClosesOnTapAndAtEnd() throws Exception {
        NativeBridge.INSTANCE.PlayIntroMovie(MOVIE);
        ViewGroup layer = layer();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().height);
        // The intro has no media bar, so its seek bar id is absent from the layer.
        assertNull(layer.findViewById(R.id.mediacontroller_seekbar));
        // A tap anywhere on the layer closes the intro and removes the overlay as well.
        layer.performClick();
        idle();
        assertNull(layer.getParent());
        assertFalse(overlay());
        assertTrue(unity().contains(GONE));

        // The second half checks that completion, not only a tap, closes the intro.
        TestSupport.resetBridge();
        NativeBridge.INSTANCE.PlayIntroMovie(MOVIE);
        layer = layer();
        video(layer).getOnCompletionListener().onCompletion(null);
        idle();
        assertNull(layer.getParent());
    }

    /** A second video asked for within a second of the first is not opened. */
    @Test
    public void secondCallWithinASecondIsIgnored() throws Exception {
        // The sandbox's first video takes about a second to load its classes: open one before.
        NativeBridge.INSTANCE.PlayIntroMovie(MOVIE);
        layer().performClick();
        TestSupport.resetBridge();
        // The child count is taken after the first video closed. The next two calls may add at
        // most one layer.
        int views = content.getChildCount();
        NativeBridge.INSTANCE.PlayIntroMovie(MOVIE);
        NativeBridge.INSTANCE.PlayMovieWithProperties(MOVIE, 0, 0, 0, 1, 0, 1, false);
        layer();
        // Only one of the two back-to-back calls added a layer, so the second was dropped.
        assertEquals(views + 1, content.getChildCount());
        assertEquals(2, Collections.frequency(unity(), APPEAR));
    }

    /** PlayMovieWithProperties plays an absolute path and stays open at its end until closed. */
    @Test
    public void absolutePathStaysOpenUntilCloseButton() {
        // The file is never created. An absolute path is handed to the view as is, without copying
        // from assets.
        String path = new File(game.get().getCacheDir(), "movie.mp4").getPath();
        NativeBridge.INSTANCE.PlayMovieWithProperties(path, 0, 0, 0, 1, 0, 1, true);
        ViewGroup layer = layer();
        assertEquals(path, video(layer).getVideoPath());
        video(layer).getOnCompletionListener().onCompletion(null);
        idle();
        // At the end the layer stays in the content frame and reports completion, but not
        // disappearance, until the close button is pressed.
        assertSame(content, layer.getParent());
        assertTrue(unity().contains(DONE));
        assertFalse(unity().contains(GONE));
        layer.findViewById(R.id.video_close).performClick();
        idle();
        assertNull(layer.getParent());
        assertTrue(unity().contains(GONE));
        // Closing this kind of player leaves the white overlay in place, unlike the intro and
        // movie-as-view.
        assertTrue("the overlay stays", overlay());
    }

    /** A video error and the back button close the player; pausing the game pauses the video. */
    @Test
    public void errorBackAndLifecycle() throws Exception {
        NativeBridge.INSTANCE.PlayMovieAsView(MOVIE, 0, 0, 0, 1, 0, 1, true);
        ViewGroup layer = layer();
        // Any error code closes the player and reports disappearance.
        video(layer).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertNull(layer.getParent());
        assertTrue(unity().contains(GONE));

        TestSupport.resetBridge();
        NativeBridge.INSTANCE.PlayMovieAsView(MOVIE, 0, 0, 0, 1, 0, 1, true);
        layer = layer();
        // Pausing the game pauses the shadow video, and resuming starts it again.
        game.pause();
        assertEquals(ShadowVideoView.PAUSE, video(layer).getCurrentVideoState());
        game.resume();
        assertEquals(ShadowVideoView.START, video(layer).getCurrentVideoState());
        // The back button closes the layer while the video is still playing.
        game.get().onBackPressed();
        idle();
        assertNull(layer.getParent());
    }
}
