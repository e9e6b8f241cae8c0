package com.renratia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.renratia.R;
import com.renratia.TestSupport;
import com.renratia.TocaConfiguration;
import com.renratia.licensing.RenraTiaPolicy;
import com.renratia.tocatrain.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, its permission and licence tasks, and the licence policy. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built here or by launch(), including the game in the revoke test, so
     * tearDown ends them all.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The platform in effect before the test; tearDown writes it back.
     */
    private TocaConfiguration.Platform platform;

    @Before
    public void setUp() {
        platform = TocaConfiguration.platform;
        // Granted up front so storage is the only permission left for the launcher to ask for.
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "com.android.vending.CHECK_LICENSE");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        TocaConfiguration.platform = platform;
    }

    /** Launch as Android would: the denied permission is asked for, the refused licence check ends at its dialog. */
    @Test
    public void launchAsksPermissionThenLicenceRefuses() {
        RenraTiaMainActivity main = launch(null);
        // Storage is the one permission requested at launch.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        allow(main);
        // The answer commits the licence fragment; running pending transactions attaches it before
        // the looper steps below.
        main.getFragmentManager().executePendingTransactions();
        View loading = main.findViewById(R.id.loading_layout);
        // Runs one task at a time until the loading layout shows or the looper empties. This
        // catches the state between the start of the check and its result.
        while (loading.getVisibility() != View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, loading.getVisibility());
        // While loading, no dialog is shown yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Running the remaining tasks completes the check; the loading view is hidden and the
        // unlicensed dialog appears.
        TestSupport.idle();
        assertEquals(View.GONE, loading.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.unlicensed_title), shadowOf(dialog).getTitle());
        // The positive button opens the store page and leaves both the dialog and the launcher in
        // place, so the same dialog can be clicked again.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.android.com/details?id=com.renratia", market.getDataString());
        assertFalse(main.isFinishing());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The negative button ends the launcher.
        assertTrue(main.isFinishing());
    }

    /** Without a licence check (Vanilla) the launcher goes through the expansion task to the game. */
    @Test
    public void vanillaStartsGame() {
        RenraTiaMainActivity main = launch(null);
        // Changed after launch but before the permission answer, yet it still decides the route,
        // since the platform is read only after the answer.
        TocaConfiguration.platform = TocaConfiguration.Platform.Vanilla;
        allow(main);
        TestSupport.idle();
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** A permission revoked under the game brings the launcher back, which asks again and returns without the licence task. */
    @Test
    public void revokedPermissionReturnsToLauncher() {
        // Storage is not granted here, so the game sends the user back to the launcher as soon as
        // it starts.
        ActivityController<UnityPlayerActivity> game = TestSupport.startGame();
        started.add(game);
        Intent back = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(RenraTiaMainActivity.class.getName(), back.getComponent().getClassName());
        // SKIP_INITIALISATION together with CLEAR_TOP makes the launcher skip the licence task and
        // reuse the existing task stack.
        assertTrue(back.getBooleanExtra("SKIP_INITIALISATION", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        RenraTiaMainActivity main = launch(back);
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        allow(main);
        TestSupport.idle();
        assertTrue(main.isFinishing());
        // With SKIP_INITIALISATION no licence fragment was added; the launcher just finishes once
        // the permission is back.
        assertNull(main.getFragmentManager().findFragmentByTag("LicenseFragment"));
    }

    /** A refusal shows the explanation, whose button opens the app's settings; coming back checks again. */
    @Test
    public void refusalOpensSettingsAndChecksOnReturn() {
        RenraTiaMainActivity main = launch(null);
        // Denied without granting in the shadow app, so later checks also see a refusal.
        answer(main, PERMISSION_DENIED);
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permissions_title), shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // Settings is started for a result, which is what lets the return below trigger a new
        // check.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renratia", settings.getDataString());
        // While the permission is refused, no licence check is started.
        assertNull(main.getFragmentManager().findFragmentByTag("LicenseFragment"));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result code does not matter; the launcher checks the permission again, now finds it
        // granted, and adds the licence fragment.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        main.getFragmentManager().executePendingTransactions();
        assertNotNull(main.getFragmentManager().findFragmentByTag("LicenseFragment"));
    }

    /** The policy allows only after a stored LICENSED, kept obfuscated and read back by a new policy. */
    @Test
    public void policyAllowsOnlyLicensed() {
        RenraTiaPolicy policy = policy("device");
        // A new policy with nothing stored denies.
        assertFalse(policy.allowAccess());
        policy.processServerResponse(Policy.LICENSED);
        assertTrue(policy.allowAccess());
        // A new policy with the same device id reads back the stored LICENSED. A different id
        // cannot unscramble it and denies.
        assertTrue(policy("device").allowAccess());
        assertFalse(policy("other device").allowAccess());
        for (Object raw : app.getSharedPreferences("com.renratia.licensing.RenraTiaPolicy", 0).getAll().values()) {
            // No stored value contains the LICENSED code as plain text.
            assertFalse(raw.toString().contains(String.valueOf(Policy.LICENSED)));
        }
        policy.processServerResponse(Policy.NOT_LICENSED);
        // NOT_LICENSED replaces the stored answer, so a reloaded policy denies.
        assertFalse(policy("device").allowAccess());
        policy.processServerResponse(Policy.RETRY);
        // RETRY also leaves access denied.
        assertFalse(policy.allowAccess());
    }

    /** A manifest naming a partner licence class that does not exist logs the failure and does not crash. */
    @Test
    public void missingPartnerClassIsLogged() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("com.renratia.licensing.classname", "com.partner.Missing");
        // The launcher reads the partner class name from the application's manifest meta-data, so
        // it is placed on the package info Robolectric serves.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.renratia").applicationInfo.metaData = meta;
        RenraTiaMainActivity main = launch(null);
        // Kindle is the platform that makes the launcher load the named partner class.
        TocaConfiguration.platform = TocaConfiguration.Platform.Kindle;
        allow(main);
        TestSupport.idle();
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("ClassHelper").get(0);
        assertTrue(error.msg.contains("com.partner.Missing"));
        // The failure is logged under ClassHelper with the ClassNotFoundException attached, and
        // the launcher stays open rather than crashing.
        assertTrue(error.throwable instanceof ClassNotFoundException);
        assertFalse(main.isFinishing());
    }

    private RenraTiaMainActivity launch(Intent intent) {
        // A null intent makes Robolectric use its default intent for the activity.
        ActivityController<RenraTiaMainActivity> c = Robolectric.buildActivity(RenraTiaMainActivity.class, intent).setup();
        started.add(c);
        TestSupport.idle();
        return c.get();
    }

    private void allow(RenraTiaMainActivity main) {
        // Granting in the shadow application first means any later checkSelfPermission agrees with
        // the answer.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(main, PERMISSION_GRANTED);
    }

    private void answer(RenraTiaMainActivity main, int result) {
        // Reuses the code of the launcher's own last request so its result handler accepts the
        // answer.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posts, such as starting activities or finishing.
        TestSupport.idle();
    }

    private RenraTiaPolicy policy(String deviceId) {
        return new RenraTiaPolicy(app, new AESObfuscator(new byte[]{1, 2, 3}, "com.renratia", deviceId));
    }
}
