/*
 * Checks the launcher's expansion-file step and the helper that looks for a main OBB in another
 * folder. launch() builds the launcher, sets the static configuration, grants exactly the
 * permissions it asked for and runs pending work. Afterwards a test reads which activity or
 * service was started. A file created by obb() under external storage decides which path runs. The
 * configuration is static, so tearDown restores it for the tests that follow.
 */
package com.renratia.activity.tasks;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.renratia.R;
import com.renratia.TestSupport;
import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaMainActivity;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.tocatrain.UnityPlayerActivity;
import com.renratia.utils.TerriblyHackyFixes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RenraTiaMainActivity> launcher;

    @Before
    public void setUp() {
        // Storage is reported mounted by default. One test changes this to MEDIA_SHARED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (launcher != null) launcher.pause().stop().destroy();
        // TocaConfiguration fields are static and launch() overwrites them, so they are reset here
        // or later tests would inherit them.
        TestSupport.configure();
    }

    /** Runs the launcher's tasks, skipping the licence, once permissions are granted. */
    private RenraTiaMainActivity launch(boolean usesExpansion) {
        launcher = Robolectric.buildActivity(RenraTiaMainActivity.class).setup();
        // The configuration is set after setup() but before the permission result. The tasks that
        // follow the grant therefore see these values.
        TocaConfiguration.platform = TocaConfiguration.Platform.Vanilla;
        TocaConfiguration.USES_APK_EXPANSION = usesExpansion;
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher.get()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A zero-filled int array means PERMISSION_GRANTED (0) for every requested permission.
        launcher.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        TestSupport.idle();
        return launcher.get();
    }

    private String started() {
        return shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName();
    }

    private File obb(String folder) throws Exception {
        // An empty file is enough. Only the name and folder are checked: version 1 main file for
        // the package.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/main.1.com.renratia.obb");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Without expansion files the launcher goes on to the game. */
    @Test
    public void completesWithoutExpansionFiles() {
        launch(false);
        assertEquals(UnityPlayerActivity.class.getName(), started());
    }

    /** With the main file on disk the launcher goes on to the game, downloading nothing. */
    @Test
    public void completesWhenTheMainFileIsPresent() throws Exception {
        obb("Android/obb/com.renratia");
        launch(true);
        assertEquals(UnityPlayerActivity.class.getName(), started());
        // No started service means the downloader was never launched.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** When only the downloader finds the file, storage being reported unmounted, the launcher goes on to the game. */
    @Test
    public void completesWhenTheDownloaderNeedsNoDownload() throws Exception {
        obb("Android/obb/com.renratia");
        // MEDIA_SHARED makes storage look unavailable to the launcher's own check, so only the
        // downloader's lookup can find the file created above.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        launch(true);
        assertEquals(UnityPlayerActivity.class.getName(), started());
    }

    /** A missing file starts the downloader; its unlicensed failure and progress are shown. */
    @Test
    public void missingFileShowsTheDownloadersStateAndProgress() {
        // The service is created and its binder registered before launch. Binding to this
        // component name then reaches this same instance.
        ServiceController<RenraTiaDownloaderService> service =
                Robolectric.buildService(RenraTiaDownloaderService.class).create();
        ComponentName name = new ComponentName(app, RenraTiaDownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        RenraTiaMainActivity activity = launch(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(name, started.getComponent());
        // The service gets the intent the launcher sent, with flags 0 and start id 1.
        service.withIntent(started).startCommand(0, 1);
        TestSupport.idle();

        // The launcher skips the licence check, but the downloader still reports its unlicensed
        // failure as the status text.
        assertEquals(app.getText(R.string.state_failed_unlicensed),
                ((TextView) activity.findViewById(R.id.downloadingTextView)).getText());
        // The fragment is found by its simple class name, which the launcher must use as the tag.
        ExpansionFragment fragment = (ExpansionFragment) activity.getFragmentManager()
                .findFragmentByTag(ExpansionFragment.class.getSimpleName());
        fragment.onDownloadProgress(new DownloadProgressInfo(25, 200));
        // 25 of 200 bytes is 12.5 percent, and the bar shows 12, which fits a percentage rounded
        // down to a whole number.
        assertEquals(12, ((ProgressBar) activity.findViewById(R.id.downloadingProgress)).getProgress());
    }

    /** The Thales finder returns a main OBB from one of its folders, else "". */
    @Test
    public void findsTheThalesExpansionFile() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        // With no file in its folders, the finder returns the empty string rather than null.
        assertEquals("", TerriblyHackyFixes.findThalesExpansionFile(host.get()));
        File file = obb("thales/content/com.renratia");
        // The canonical path is compared, so the finder must resolve the path before returning it.
        assertEquals(file.getCanonicalPath(), TerriblyHackyFixes.findThalesExpansionFile(host.get()));
        host.destroy();
    }
}
