package com.renratia;

import android.os.Looper;

import com.renratia.tocatrain.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What several tests share: the configuration, the game activity as the launcher starts it, and
 * what the Unity stand-in was told.
 */
public class TestSupport {

    /** Reads the build's configuration, as the launcher does before anything else. */
    public static void configure() {
        // The activities read this configuration when created, so it must be loaded before
        // building one.
        TocaConfiguration.init(RuntimeEnvironment.getApplication());
    }

    /** The game activity, created, started and resumed, with its queued work run. */
    public static ActivityController<UnityPlayerActivity> startGame() {
        configure();
        // setup() creates, starts and resumes; idle then runs work the activity posted.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every call and message the Unity stand-in has logged, oldest first. */
    public static List<String> unity() {
        List<String> messages = new ArrayList<>();
        // The log keeps growing until a caller clears it, so callers wanting only their own lines
        // clear it first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    /**
     * This must match the exact text logged for a UnitySendMessage, or comparisons silently fail.
     */
    public static String sent(String method, String message) {
        return "UnitySendMessage(TocaGrowTool, " + method + ", " + message + ")";
    }

    /** NativeBridge keeps when it last opened a page or a video; a new test starts with neither. */
    public static void resetBridge() throws Exception {
        // Both fields are static longs; renaming either makes getDeclaredField throw.
        for (String name : new String[]{"lastWebOpen", "lastVideoOpen"}) {
            Field field = NativeBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            // Zero means no earlier open counts against the next one.
            field.set(null, 0L);
        }
    }
}
