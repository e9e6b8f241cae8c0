/*
 * Checks NativeBridge's file calls against a game activity that setUp starts and tearDown takes
 * down for each test. The asset copy is checked by comparing the copied font's length with the one
 * in src/main/assets. The image save is checked by listing the public Pictures album and reading
 * the paths recorded by Robolectric's media scanner shadow. The bridge takes its context from
 * UnityPlayer.currentActivity, which the started game supplies.
 */
package com.renratia;

import android.os.Environment;

import com.renratia.tocatrain.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A path below the assets root. It is also the copied file's relative path under each
     * destination, since copying the "fonts" folder keeps the folder name.
     */
    private static final String FONT = "fonts/vag_rounded_bold.ttf";
    private final NativeBridge bridge = NativeBridge.INSTANCE;
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        game = TestSupport.startGame();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    private void assertFont(File file) {
        // Compares length only, against the project's asset read from the working directory.
        assertEquals(new File("src/main/assets", FONT).length(), file.length());
    }

    /** Streaming assets are copied to the files folder or a given one; failures answer false. */
    @Test
    public void copiesStreamingAssets() {
        assertTrue(bridge.CopyStreamingAssetToInternalStorage("fonts"));
        assertFont(new File(game.get().getFilesDir(), FONT));
        File dir = new File(game.get().getCacheDir(), "dest");
        assertTrue(bridge.CopyStreamingAssetToDestination("fonts", dir.getPath()));
        assertFont(new File(dir, FONT));
        // An asset folder that does not exist answers false rather than throwing.
        assertFalse(bridge.CopyStreamingAssetToInternalStorage("missing"));

        // With no current activity the bridge has no context, so the copy throws a
        // NullPointerException instead of answering false.
        UnityPlayer.currentActivity = null;
        assertThrows(NullPointerException.class, () -> bridge.CopyStreamingAssetToInternalStorage("fonts"));
    }

    /** An image is saved as Pictures/<album>/<prefix><time>.png and scanned; a missing one is not. */
    @Test
    public void savesImagesToTheGallery() throws Exception {
        File png = new File(game.get().getCacheDir(), "photo.png");
        // Three arbitrary bytes are enough, since the save succeeds without the file being a
        // decodable image.
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        bridge.SaveImage(png.getPath(), "Album", "shot_");
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album").listFiles();
        assertEquals(1, saved.length);
        // The name is the prefix, eight digits, an underscore, six digits and .png; the name is
        // passed as the failure message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("shot_\\d{8}_\\d{6}\\.png"));
        Set<String> scanned = Collections.singleton(saved[0].getAbsolutePath());
        assertEquals(scanned, ShadowMediaScannerConnection.getSavedPaths());

        bridge.SaveImage(new File(png.getParent(), "none.png").getPath(), "Album", "shot_");
        // A source file that does not exist adds nothing to the scanned paths, which still hold
        // only the first save.
        assertEquals(scanned, ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(35, bridge.GetSdkLevel());
    }
}
