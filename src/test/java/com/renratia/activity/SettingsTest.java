/*
 * Drives the settings screen end to end under Robolectric. show() starts the game activity, asks
 * the native bridge to open settings with a JSON object and five display strings, then builds the
 * activity from the intent the game recorded. Each test then reads labels and rows, edits fields
 * or clicks through that one instance. tearDown needs show() to have run in every test, because it
 * destroys both controllers it fills in.
 */
package com.renratia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.renratia.NativeBridge;
import com.renratia.R;
import com.renratia.TestSupport;
import com.renratia.tocatrain.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<UnityPlayerActivity> game;
    private ActivityController<TocaSettingsActivity> settings;

    @After
    public void tearDown() {
        // Settings is destroyed before the game that launched it, in the reverse order of
        // creation.
        settings.pause().stop().destroy();
        game.pause().stop().destroy();
    }

    private TocaSettingsActivity show(String json) {
        game = TestSupport.startGame();
        // The assertions below fix the order of these strings: growtool version, cross-promo mode,
        // analytics mode, SDK, then the parents URL that the button opens.
        NativeBridge.INSTANCE.ShowSettings(json, "2.1", "on", "off", "4.0", "http://localhost/parents");
        // Robolectric records the start request instead of launching anything, so the test builds
        // the activity itself from this intent and keeps its extras.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(TocaSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the rows exist when show() returns.
        settings = Robolectric.buildActivity(TocaSettingsActivity.class, intent).setup();
        return settings.get();
    }

    private String text(int id) {
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }

    /**
     * The test treats a row's child at index 1 as its input view: a Switch for a boolean, an
     * EditText otherwise.
     */
    private View field(ViewGroup rows, int row) {
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(1);
    }

    /** Each setting gets a row; edits go to Unity's player prefs in Unity's types. */
    @Test
    public void showsAndStoresTheSettings() {
        // The four keys give four rows in JSON order: boolean, fraction, integer, string. Indices
        // 0 to 3 below depend on that order.
        TocaSettingsActivity activity = show("{\"music\":true,\"volume\":0.5,\"level\":3,\"name\":\"Ann\"}");
        assertEquals("Growtool version: 2.1", text(R.id.settings_growtool_version));
        assertEquals("SDK: 4.0", text(R.id.settings_sdk));
        assertEquals("Cross-promo mode: on", text(R.id.settings_crosspromo_mode));
        assertEquals("Analytics mode: off", text(R.id.settings_analytics_mode));
        ViewGroup rows = activity.findViewById(R.id.settings_rows);
        assertEquals(4, rows.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_error).getVisibility());

        ((Switch) field(rows, 0)).setChecked(false);
        ((EditText) field(rows, 1)).setText("0.75");
        ((EditText) field(rows, 2)).setText("7");
        ((EditText) field(rows, 3)).setText("Bob");
        // Edits are read straight back with no save step, so each change must be written as it
        // happens. The switch set to false comes back as int 0, not as a boolean.
        SharedPreferences prefs = activity.getSharedPreferences("com.renratia.v2.playerprefs", 0);
        assertEquals(0, prefs.getInt("music", -1));
        // A delta of 0 requires the exact float 0.75f, which is representable, so the text must
        // have been parsed as a float.
        assertEquals(0.75f, prefs.getFloat("volume", -1), 0);
        assertEquals(7, prefs.getInt("level", -1));
        assertEquals("Bob", prefs.getString("name", null));

        activity.findViewById(R.id.settings_parents_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/parents", view.getDataString());
    }

    /** JSON that does not parse shows the message and no rows. */
    @Test
    public void malformedJsonShowsTheMessage() {
        // "{music" is cut off after a key and cannot parse, so the screen must fall back to the
        // error view and build no rows.
        TocaSettingsActivity activity = show("{music");
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.settings_rows)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_error).getVisibility());
    }
}
