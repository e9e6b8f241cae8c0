/*
 * Checks the game activity's overlay tiles through the calls the native bridge receives: settings
 * gear, grown-ups, promo and the toggle that enables the GUI. Tiles are found in the content frame
 * by their exact gravity, or through the activity's private fields by reflection. Taps are counted
 * as messages recorded by TestSupport. The promo image comes from a local HTTP server that
 * showPromo() starts and tearDown stops. Timing relies on real sleeps past each tile's one-second
 * tap guard, plus advancing the main looper's clock so slide animations finish.
 */
package com.renratia.crosspromo;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renratia.NativeBridge;
import com.renratia.TestSupport;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.tocatrain.UnityPlayerActivity;
import com.renratia.view.Tile;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {
    private static final NativeBridge BRIDGE = NativeBridge.INSTANCE;
    private ActivityController<UnityPlayerActivity> game;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The bridge is reset before the game starts, so each case begins from the same bridge
        // state.
        TestSupport.resetBridge();
        game = TestSupport.startGame();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        if (server != null) server.stop(0);
    }

    /** The gear tile shows top right, ignores a tap in its first second, sends OnSettingsTap; false hides it. */
    @Test
    public void settingsTile() throws Exception {
        BRIDGE.ToggleSettings(true);
        View tile = cornerTile("settings", Gravity.TOP | Gravity.RIGHT, "OnSettingsTap");
        BRIDGE.ToggleSettings(false);
        TestSupport.idle();
        assertEquals(View.GONE, tile.getVisibility());
    }

    /** The grown-ups tile shows top left and, like the gear tile, sends OnParentsTap; false hides it. */
    @Test
    public void grownupsTile() throws Exception {
        BRIDGE.ToggleGrownups(true);
        View tile = cornerTile("grownups", Gravity.TOP | Gravity.LEFT, "OnParentsTap");
        BRIDGE.ToggleGrownups(false);
        TestSupport.idle();
        assertEquals(View.GONE, tile.getVisibility());
    }

    /** The downloaded promo slides up at the bottom right, sends OnPromoTap once a second, then slides out. */
    @Test
    public void promoTileSlidesInAndOut() throws Exception {
        View tile = showPromo(false);
        ViewGroup root = content();
        // Half a pixel of tolerance allows for float positions after the slide animation.
        assertEquals(root.getWidth() - tile.getWidth(), tile.getX(), 0.5);
        assertEquals(root.getHeight() - tile.getHeight(), tile.getY(), 0.5);
        // Waiting past one second clears the tile's tap guard. Of the two quick clicks that
        // follow, only the first counts.
        Thread.sleep(1100);
        tile.performClick();
        tile.performClick();
        assertEquals(1, taps("OnPromoTap"));
        BRIDGE.TogglePromo(false, "");
        settle();
        // Slid out, the tile's top sits at the root's height, just below the visible frame.
        assertEquals(root.getHeight(), tile.getY(), 0.5);
    }

    /** A pre-draw pass before the tile has a size waits for one, so the tile still ends at the bottom right. */
    @Test
    public void promoTileWaitsForItsSize() throws Exception {
        View tile = showPromo(true);
        assertEquals(content().getHeight() - tile.getHeight(), tile.getY(), 0.5);
    }

    /** A url that cannot be read shows no tile, and a later good url still shows one. */
    @Test
    public void badPromoUrlShowsNoTile() throws Exception {
        // Port 1 on the loopback address is used as a URL whose fetch fails. The test waits for
        // the logged failure, not for a view.
        BRIDGE.TogglePromo(true, "http://127.0.0.1:1/x.png");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Failed to download")));
        settle();
        View tile = tileOf("promo").getTile();
        // After a failed download the tile may not exist at all, or may exist but be fully
        // transparent.
        assertTrue(tile == null || tile.getAlpha() == 0f);
        // A successful promo after the failure shows that the failure left no state blocking later
        // tiles.
        showPromo(false);
    }

    /** ToggleGuiEnabled(false) dims every shown tile and silences its taps; true restores both. */
    @Test
    public void guiEnabledTogglesAllTiles() throws Exception {
        BRIDGE.ToggleSettings(true);
        BRIDGE.ToggleGrownups(true);
        View promo = showPromo(false);
        // This order matches the taps array, so index i pairs each tile with its message.
        View[] tiles = {tile(Gravity.TOP | Gravity.RIGHT), tile(Gravity.TOP | Gravity.LEFT), promo};
        String[] taps = {"OnSettingsTap", "OnParentsTap", "OnPromoTap"};
        // The sleep clears every tile's one-second guard, so the only thing silencing taps below
        // is the disabled GUI.
        Thread.sleep(1100);
        BRIDGE.ToggleGuiEnabled(false);
        TestSupport.idle();
        for (int i = 0; i < 3; i++) {
            // Disabled tiles are dimmed to exactly half alpha, and their clicks must send nothing.
            assertEquals(0.5f, tiles[i].getAlpha(), 0f);
            tiles[i].performClick();
            assertEquals(0, taps(taps[i]));
        }
        BRIDGE.ToggleGuiEnabled(true);
        TestSupport.idle();
        for (int i = 0; i < 3; i++) {
            // Re-enabling restores full alpha, and one click now sends exactly one message per
            // tile.
            assertEquals(1f, tiles[i].getAlpha(), 0f);
            tiles[i].performClick();
            assertEquals(1, taps(taps[i]));
        }
    }

    /** Checks the shown tile's taps, the first one made as if the tile were just created. */
    private View cornerTile(String name, int gravity, String tap) throws Exception {
        View tile = tile(gravity);
        assertEquals(View.VISIBLE, tile.getVisibility());
        // Setting the private lastClick to now makes the next tap land inside the one-second
        // guard, as if the tile had just been created.
        Field lastClick = Tile.class.getDeclaredField("lastClick");
        lastClick.setAccessible(true);
        lastClick.setLong(tileOf(name), System.currentTimeMillis());
        tile.performClick();
        assertEquals(0, taps(tap));
        // Sleeping 1100 ms moves past the guard, so the second tap must send exactly one message.
        Thread.sleep(1100);
        tile.performClick();
        assertEquals(1, taps(tap));
        return tile;
    }

    /** The game activity's tile held in the field name. */
    private Tile tileOf(String name) throws Exception {
        // The name must match a declared field of RenraTiaGameActivity itself, because
        // getDeclaredField does not search superclasses.
        Field field = RenraTiaGameActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Tile) field.get(game.get());
    }

    private View tile(int gravity) {
        // Idling first runs posted work, so a tile added by a bridge call is already in the frame.
        TestSupport.idle();
        for (int i = 0; i < content().getChildCount(); i++) {
            View v = content().getChildAt(i);
            // The gravity must match exactly. TOP|RIGHT and TOP|LEFT each pick out a single corner
            // tile, and the first match is returned.
            if (v.getLayoutParams() instanceof FrameLayout.LayoutParams
                    && ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity == gravity) return v;
        }
        throw new AssertionError("no tile with gravity " + gravity);
    }

    /** Serves a 40x30 PNG, shows it as the promo tile and lets it slide in, maybe after a pre-draw pass before layout. */
    private View showPromo(boolean earlyPreDraw) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Quality 100 is ignored for PNG. Only the 40x30 size and format matter for a decodable
        // image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        BRIDGE.TogglePromo(true, "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.png");
        Tile promo = tileOf("promo");
        if (earlyPreDraw) {
            // The download runs off the main thread, so this loop runs main-looper tasks one at a
            // time, or sleeps 5 ms when idle, up to 5000 rounds until the image is set. It stops
            // before any later layout work runs.
            for (int i = 0; i < 5000 && (promo.getTile() == null || promo.getTile().getDrawable() == null); i++) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
                else shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // A pre-draw is dispatched before the tile has been laid out, so the tile sees a zero
            // size and must wait for a real one.
            promo.getTile().getViewTreeObserver().dispatchOnPreDraw();
        }
        // Polls until the downloaded drawable is set, then settles the slide-in animation.
        waitFor(() -> promo.getTile() != null && promo.getTile().getDrawable() != null);
        settle();
        assertEquals(1f, promo.getTile().getAlpha(), 0f);
        // The tile must be a direct child of the content frame, where tile(gravity) and the
        // position checks look.
        assertEquals(content(), promo.getTile().getParent());
        return promo.getTile();
    }

    private ViewGroup content() {
        return game.get().findViewById(android.R.id.content);
    }

    private int taps(String method) {
        // Counts exact matches of the OK message for that method, so other messages and statuses
        // are not counted.
        return Collections.frequency(TestSupport.unity(), TestSupport.sent(method, "OK"));
    }

    private static void settle() {
        // Moves the looper clock 2 s forward without real waiting, so pending animations and
        // delayed posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, running main-looper work each time, then
        // the condition must hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
