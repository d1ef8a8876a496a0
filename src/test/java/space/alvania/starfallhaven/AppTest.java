/*
 * Robolectric tests that launch MainActivity through the Touch helpers on a 900 by 420dp landscape
 * screen. They cover a fresh start, a saved landed colony, a corrupt save, the save control with a
 * relaunch, and the store's handling of a missing or oversized file. Each test arranges state in
 * the app's files directory or through Touch and then checks which screen opens and what world it
 * holds.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A1 to A3: launch, a corrupt save and saving, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * The store uses the same application, so it reads exactly what the activity wrote.
     */
    private final GameSaveStore store = new GameSaveStore(RuntimeEnvironment.getApplication());

    @Test public void aFreshLaunchOpensTheRegionOfSeed84621() throws Exception {
        MainActivity activity = Touch.launch(null).get();
        assertTrue(Touch.screen(activity) instanceof RegionView);
        // A fresh world must use this fixed seed and start before landing.
        assertEquals(84621L, Touch.world(activity).worldSeed);
        assertFalse(Touch.world(activity).landingSiteConfirmed);
    }

    @Test public void aSavedConfirmedColonyOpensTheColony() throws Exception {
        GameWorld saved = Touch.landed();
        saved.wood = 77;
        MainActivity activity = Touch.launch(saved).get();
        assertTrue(Touch.screen(activity) instanceof HavenView);
        assertEquals(77, Touch.world(activity).wood);
    }

    @Test public void aCorruptSaveStartsFreshAndIsOverwritten() throws Exception {
        // Writes 17 arbitrary bytes to the file name this store reads, so loading fails.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "colony-v1.bin"))) {
            out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 });
        }
        ActivityController<MainActivity> game = Touch.launch(null);
        assertEquals("Save could not be loaded; starting a fresh haven", ShadowToast.getTextOfLatestToast());
        assertTrue(Touch.screen(game.get()) instanceof RegionView);
        // Pausing makes the activity save the fresh world over the corrupt file, so load now
        // returns a world.
        game.pause();
        assertNotNull(store.load());
    }

    @Test public void saveButtonSavesAndTheNextLaunchLoadsTheSameColony() throws Exception {
        ActivityController<MainActivity> game = Touch.launch(Touch.landed());
        HavenView view = (HavenView) Touch.screen(game.get());
        view.pause();
        GameWorld world = view.world();
        world.stone = 41;
        world.tiles[3][3] = GameWorld.Tile.CRYSTAL;
        Touch.tap(view, "saveButton");
        assertEquals("Colony saved", ShadowToast.getTextOfLatestToast());
        assertEquals(41, store.load().stone);
        // Full teardown, then a relaunch with no given world, so the checked values must come from
        // the saved file.
        game.pause().stop().destroy();
        GameWorld loaded = Touch.world(Touch.launch(null).get());
        assertEquals(41, loaded.stone);
        assertEquals(GameWorld.Tile.CRYSTAL, loaded.tiles[3][3]);
    }

    @Test public void theStoreKnowsWhenThereIsNoSaveAndRefusesHugeFiles() throws Exception {
        assertFalse(store.hasSave());
        assertNull(store.load());
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "colony-v1.bin"))) {
            // A file of 2,000,001 zero bytes must be rejected by size, before it is parsed.
            out.write(new byte[2_000_001]);
        }
        assertTrue(store.hasSave());
        // fail() triggers only if load returns instead of throwing.
        try { store.load(); fail(); } catch (IOException e) { assertEquals("Save is too large", e.getMessage()); }
    }
}
