/*
 * Drives UnityPlayerActivity through Robolectric's lifecycle and checks what reaches Unity, read
 * back as the strings logged under UnityPlayer.TAG, compared in order or counted. The device
 * starts in portrait, which lets the orientation tests show that the activity asks for landscape
 * and ignores a portrait change. start() records every game controller in games so tearDown can
 * take each down. tearDown also reruns configure(), because tests overwrite TocaConfiguration's
 * static fields. ShadowLog is cleared before each test, so every count starts from zero.
 */
package com.renratia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renratia.TestSupport;
import com.renratia.TocaConfiguration;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.events.Events;
import com.renratia.tocatrain.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renratia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class GameActivityTest {

    /**
     * A test that destroys a controller itself removes it from this list first, so tearDown does
     * not destroy it twice.
     */
    private final List<ActivityController<UnityPlayerActivity>> games = new ArrayList<>();
    /**
     * The most recently started game; content() and the lifecycle calls in each test act on it.
     */
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        for (ActivityController<UnityPlayerActivity> g : games) g.pause().stop().destroy();
        configure();
    }

    private UnityPlayerActivity start() {
        game = startGame();
        games.add(game);
        return game.get();
    }

    private long count(String call) {
        // Counts exact whole-string matches among all logged Unity calls so far.
        return unity().stream().filter(call::equals).count();
    }

    private ViewGroup content() {
        return game.get().findViewById(android.R.id.content);
    }

    /**
     * The overlay is recognised by its plain white ColorDrawable background; the UnityPlayer view
     * is ruled out so only the overlay matches.
     */
    private static boolean isOverlay(View v) {
        return v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == Color.WHITE && !(v instanceof UnityPlayer);
    }

    /** Created: Unity view fills the frame, white overlay above it, faint x86 image, orientation and immersive mode. */
    @Test
    public void createdShowsUnityOverlayOrientationAndImmersive() {
        UnityPlayerActivity a = start();
        ViewGroup root = content();
        // The Unity view is the content frame's first child, and the overlay is its last child, so
        // it is drawn on top.
        View player = root.getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        assertTrue(isOverlay(root.getChildAt(root.getChildCount() - 1)));
        boolean faint = false;
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Any ImageView with alpha exactly 0.1f counts, wherever it sits among the children.
            faint |= v instanceof ImageView && v.getAlpha() == 0.1f;
        }
        assertTrue(faint);
        // Although the device qualifier is portrait, the activity asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking with the three flags checks that each is set and ignores any other UI flags.
        assertEquals(flags, a.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    /** Resume, focus, keys and pause reach Unity; focus is not forwarded while paused. */
    @Test
    public void lifecycleFocusAndKeysReachUnity() {
        UnityPlayerActivity a = start();
        game.windowFocusChanged(true);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        game.pause();
        // The focus loss comes after the pause, and the expected list ends at pause(), so it must
        // not be forwarded.
        game.windowFocusChanged(false);
        // 29 is KeyEvent.KEYCODE_A; init, resume and the key events come in the order the calls
        // above were made.
        assertEquals(Arrays.asList("init(1, false)", "resume()", "windowFocusChanged(true)",
                "onKeyDown(29)", "onKeyUp(29)", "pause()"), unity());
        // Resuming again puts the activity back in the resumed state, so tearDown's pause() runs
        // from there.
        game.resume();
    }

    /** An audio focus change is sent to TocaGrowTool; a loss gives the focus up. */
    @Test
    public void audioFocusChangeSentToUnity() {
        start();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(unity().contains(sent("OnAudioFocusChange", "AUDIOFOCUS_GAIN")));
        // A gain must not abandon focus.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        // Cleared so the next assertion compares only what the loss produces.
        ShadowLog.clear();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Arrays.asList(sent("OnAudioFocusChange", "AUDIOFOCUS_LOSS")), unity());
        // A loss abandons focus with the same listener object that was registered.
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    /** PauseUnityEvent pauses Unity and keeps the next resume from resuming it; ResumeUnityEvent resumes; RemoveOverlayEvent removes the overlay. */
    @Test
    public void busEventsPauseResumeAndRemoveOverlay() {
        start();
        EventBus.getDefault().post(new Events.PauseUnityEvent());
        assertEquals(1, count("pause()"));
        // The lifecycle resume after this pause is suppressed, so resume() stays at the one logged
        // by start.
        game.pause().resume();
        assertEquals(1, count("resume()"));
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
        // Only the bus event resumes Unity after a PauseUnityEvent.
        assertEquals(2, count("resume()"));

        int children = content().getChildCount();
        EventBus.getDefault().post(new Events.RemoveOverlayEvent());
        // The overlay is gone only after the main looper runs, so the removal is done on a posted
        // task.
        idle();
        assertEquals(children - 1, content().getChildCount());
        for (int i = 0; i < content().getChildCount(); i++) assertFalse(isOverlay(content().getChildAt(i)));
    }

    /** A change to landscape reaches Unity once; a repeat or a portrait change (sensorLandscape app) does not. */
    @Test
    public void supportedOrientationChangeReachesUnityOnce() {
        start();
        // "+land" changes only the orientation and keeps the other qualifiers.
        RuntimeEnvironment.setQualifiers("+land");
        game.configurationChange();
        // The second change repeats landscape and must not be forwarded again.
        game.configurationChange();
        RuntimeEnvironment.setQualifiers("+port");
        game.configurationChange();
        // In Configuration.orientation, 2 is landscape and 1 is portrait.
        assertEquals(1, count("configurationChanged(2)"));
        assertEquals(0, count("configurationChanged(1)"));
    }

    /** Back goes to a set listener; a back key it consumes does not reach Unity, one it declines does. */
    @Test
    public void backGoesToBackButtonListener() {
        UnityPlayerActivity a = start();
        boolean[] consume = {true};
        int[] calls = {0};
        // The pre-increment always gives a positive count, so the listener counts every call and
        // returns consume[0].
        a.setBackButtonListener(() -> ++calls[0] > 0 && consume[0]);
        a.onBackPressed();
        assertEquals(1, calls[0]);
        // A consumed back press does not finish the activity.
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key-up also goes to the listener first, which makes two calls; consumed, it
        // never reaches Unity.
        assertEquals(0, count("onKeyUp(4)"));
        consume[0] = false;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The listener was asked three times: onBackPressed and two back key-ups.
        assertEquals(3, calls[0]);
        // 4 is KeyEvent.KEYCODE_BACK; the declined key-up is forwarded once.
        assertEquals(1, count("onKeyUp(4)"));
    }

    /** On Ziosk the reset broadcast finishes the game activity. */
    @Test
    public void zioskResetFinishesActivity() {
        configure();
        // Set before the activity is built; tearDown's configure() puts the configured platform
        // back.
        TocaConfiguration.platform = TocaConfiguration.Platform.Ziosk;
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        games.add(game);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        // The broadcast is handled only when the main looper runs.
        idle();
        assertTrue(game.get().isFinishing());
    }

    /** "App Closed" is tracked with its duration when the last tracked activity stops, not before. */
    @Test
    public void appClosedTrackedWhenLastActivityStops() {
        start();
        ActivityController<UnityPlayerActivity> first = game;
        start();
        // Removed from games because this test destroys the first controller itself.
        games.remove(first);
        first.pause().stop();
        // With the second game still started, stopping the first tracks nothing.
        assertTrue(ShadowLog.getLogsForTag("Mixpanel").isEmpty());
        first.destroy();
        games.remove(game);
        game.pause().stop();
        // The Mixpanel events are logged under their own tag; the first one after the last stop is
        // App Closed, carrying a $duration property in its JSON.
        String log = ShadowLog.getLogsForTag("Mixpanel").get(0).msg;
        assertTrue(log, log.startsWith("trackEvent(App Closed): {") && log.contains("\"$duration\":"));
        game.destroy();
    }

    /** A configured orientation wins; an unknown one falls back to the landscape and sensor flags. */
    @Test
    public void orientationPreferenceRules() {
        UnityPlayerActivity a = start();
        // The cases run in order. "sensorPortrait" wins over the flags and gives SENSOR_PORTRAIT.
        // "bogus" is unknown, so landscape without sensor gives LANDSCAPE. An empty name with both
        // flags gives SENSOR_LANDSCAPE. An empty name with no landscape gives PORTRAIT even with
        // the sensor flag set.
        String[] names = {"sensorPortrait", "bogus", "", ""};
        boolean[] landscape = {true, true, true, false};
        boolean[] sensor = {true, false, true, true};
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
        for (int i = 0; i < names.length; i++) {
            TocaConfiguration.SCREEN_ORIENTATION = names[i];
            TocaConfiguration.IS_LANDSCAPE_APP = landscape[i];
            TocaConfiguration.NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = sensor[i];
            // Pausing and resuming applies the changed configuration fields anew; the case name is
            // the assertion's message.
            game.pause().resume();
            assertEquals(names[i], expected[i], a.getRequestedOrientation());
        }
    }
}
