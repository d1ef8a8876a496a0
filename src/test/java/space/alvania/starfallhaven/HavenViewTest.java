/*
 * Exercises HavenView through taps, drags and pinches on the screen MainActivity opens, mostly on
 * a world saved as already landed. Helpers reach the view's private ui state and button rectangles
 * through Touch, convert tile positions to screen points, and step the world by hand. Tests check
 * that gestures turn into world changes, toasts and saved state, and that the game loop, audio,
 * tutorial and end-of-game restart behave with the activity's life cycle.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** C1 to C14, through touches on the colony screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HavenViewTest {
    /**
     * Reads what the app saved, so tests can check that an action was written to storage.
     */
    private final GameSaveStore store = new GameSaveStore(RuntimeEnvironment.getApplication());

    private static ColonyUiState ui(HavenView view) { return Touch.field(view, "ui"); }

    private static void dragTiles(HavenView view, int x1, int y1, int x2, int y2) {
        // Converts tile coordinates to screen points at the current camera before dragging.
        float[] from = Touch.tile(view, x1, y1), to = Touch.tile(view, x2, y2);
        Touch.drag(view, from[0], from[1], to[0], to[1]);
    }

    private static void pick(HavenView view, String buttons, int index) {
        // Taps the rectangle at index in the named RectF[] field; button order in that array
        // decides which action is picked.
        Touch.tap(view, Touch.<RectF[]>field(view, buttons)[index]);
    }

    private static void step(GameWorld world, int ticks) { for (int i = 0; i < ticks; i++) world.update(.1f); }

    @Test public void theGameLoopRunsTheSimulation() throws Exception {
        // The loop runs on its own thread, so real time must pass; 400 ms has to move time of day
        // past 0.25, and pausing stops it before the check.
        HavenView view = (HavenView) Touch.screen(Touch.launch(Touch.landed()).get());
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        view.pause();
        assertTrue(view.world().timeOfDay > .25f);
    }

    @Test public void settlersAreSelectedByCardOrTileAndTheInspectorCloses() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        Touch.tap(view, Touch.<RectF[]>field(view, "pawnCards")[1]);
        assertEquals(1, ui(view).selectedColonist);
        // Closing the inspector clears the selection to -1.
        Touch.tap(view, "inspectClose");
        assertEquals(-1, ui(view).selectedColonist);
        GameWorld.Colonist sol = view.world().colonists.get(2);
        // Tapping the tile under a settler selects that settler, here index 2.
        Touch.tapTile(view, (int) sol.x, (int) sol.y);
        assertEquals(2, ui(view).selectedColonist);
    }

    @Test public void ordersDraftMoveAttackAndUndraft() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        GameWorld world = view.world();
        GameWorld.Colonist mira = world.colonists.get(0);
        Touch.tap(view, "ordersButton");
        Touch.tap(view, "draftButton");
        assertTrue(mira.drafted);
        // In actionButtons, index 3 is move and index 4 is attack; each waits for a tile tap.
        pick(view, "actionButtons", 3);
        Touch.tapTile(view, 17, 11);
        assertEquals(ColonySystems.OrderType.MOVE, mira.order);
        assertEquals(17, mira.targetX());
        world.enemies.add(GameWorld.enemyForTest(22.5f, 16.5f, 42f));
        pick(view, "actionButtons", 4);
        Touch.tapTile(view, 22, 16);
        assertEquals(ColonySystems.OrderType.ATTACK, mira.order);
        // Undrafting also clears the standing order to NONE.
        Touch.tap(view, "draftButton");
        assertFalse(mira.drafted);
        assertEquals(ColonySystems.OrderType.NONE, mira.order);
    }

    @Test public void moveAndAttackAfterAPanelClosesGoToTheFirstSettler() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        GameWorld.Colonist mira = view.world().colonists.get(0);
        Touch.tap(view, "ordersButton");
        Touch.tap(view, "draftButton");
        pick(view, "actionButtons", 3);
        // With the panel closed and nothing selected, the pending order goes to the first settler.
        Touch.tap(view, "closePanel");
        assertEquals(-1, ui(view).selectedColonist);
        Touch.tapTile(view, 17, 11);
        assertEquals(ColonySystems.OrderType.MOVE, mira.order);
        assertEquals("Move order confirmed", ui(view).toast);
        Touch.tap(view, "ordersButton");
        pick(view, "actionButtons", 4);
        // Opening and closing the chronicle panel keeps the pending attack, which then sets a
        // focus marker.
        Touch.tap(view, "chronicleButton");
        Touch.tap(view, "closePanel");
        Touch.tapTile(view, 23, 17);
        assertEquals("Focus marker set — settlers engage nearby threats", ui(view).toast);
    }

    @Test public void harvestDesignationGivesGatheringJobsAndCancels() throws Exception {
        GameWorld saved = Touch.landed();
        saved.tiles[17][11] = GameWorld.Tile.TREE;
        saved.tiles[18][12] = GameWorld.Tile.ROCK;
        HavenView view = Touch.colony(saved);
        GameWorld world = view.world();
        Touch.tap(view, "ordersButton");
        pick(view, "actionButtons", 1);
        // The drag covers a tree and a rock; confirming designates both and gives a settler a
        // gathering target.
        dragTiles(view, 17, 11, 18, 12);
        Touch.tap(view, "confirmButton");
        assertEquals("2 harvest tiles confirmed", ui(view).toast);
        boolean gathering = false;
        for (GameWorld.Colonist c : world.colonists) gathering |= c.targetX() == 18 && c.targetY() == 12;
        assertTrue(gathering);
        Touch.tap(view, "cancelButton");
        assertEquals(ColonyUiState.DesignateMode.NONE, ui(view).designateMode);
    }

    @Test public void architectBlueprintsAreBuiltAndRefusalsSayWhy() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        GameWorld world = view.world();
        world.timeOfDay = .1f;
        Touch.tap(view, "buildButton");
        pick(view, "itemButtons", 0);
        // The first item costs all the wood for three tiles; the second drag is refused because
        // nothing is left to pay with.
        dragTiles(view, 16, 17, 18, 17);
        Touch.tap(view, "confirmButton");
        assertEquals("3 glow barrier tiles confirmed", ui(view).toast);
        assertEquals(0, world.wood);
        dragTiles(view, 21, 11, 22, 11);
        Touch.tap(view, "confirmButton");
        assertEquals("No valid tiles were accepted by the colony", ui(view).toast);
        // Steps up to 600 ticks by hand until the last wall of the row is built.
        for (int i = 0; i < 600 && !world.walls[18][17]; i++) step(world, 1);
        assertTrue(world.walls[16][17] && world.walls[17][17] && world.walls[18][17]);
    }

    @Test public void architectPlacesStorageAndTheBeacon() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        GameWorld world = view.world();
        Touch.tap(view, "buildButton");
        // Category 2's first item makes a stockpile from the dragged rectangle; category 3's first
        // item is the beacon.
        pick(view, "categoryButtons", 2);
        pick(view, "itemButtons", 0);
        dragTiles(view, 21, 16, 22, 17);
        Touch.tap(view, "confirmButton");
        assertEquals(1, world.stockpiles.size());
        assertEquals(2, world.stockpiles.get(0).width);
        world.wood = 30; world.stone = 20; world.crystal = 12;
        Touch.tap(view, "buildButton");
        pick(view, "categoryButtons", 3);
        pick(view, "itemButtons", 0);
        Touch.tapTile(view, 17, 11);
        Touch.tap(view, "confirmButton");
        assertEquals(25f, world.beaconCharge, 0f);
        assertEquals(7, world.enemies.size());
        // Placing the beacon spends exactly its cost.
        assertEquals(0, world.wood + world.stone + world.crystal);
    }

    @Test public void aTappedFieldBenchQueuesANutrientPackThatIsCrafted() throws Exception {
        GameWorld saved = Touch.landed();
        saved.crystal = 2;
        saved.placeBlueprint(ColonySystems.StructureType.FABRICATOR, 23, 16).complete = true;
        HavenView view = Touch.colony(saved);
        GameWorld world = view.world();
        world.timeOfDay = .1f;
        int food = world.food;
        // Tapping a finished fabricator queues a nutrient pack, which adds 4 food once crafted.
        Touch.tapTile(view, 23, 16);
        assertEquals("Nutrient pack queued at fabricator", ui(view).toast);
        for (int i = 0; i < 600 && !world.productionJobs.isEmpty(); i++) step(world, 1);
        assertEquals(food + 4, world.food);
    }

    @Test public void workCellsCyclePriorityAndSave() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        Touch.tap(view, "workButton");
        // Private layout methods give the rectangle of the first work cell, settler 0 and
        // construct work.
        RectF frame = Touch.invoke(view, "calculatePanelFrame", ColonyUiState.Panel.WORK);
        RectF cell = Touch.invoke(view, "workCell", 0, 0, frame.left, frame.top);
        Touch.tap(view, cell);
        assertEquals(4, view.world().colonists.get(0).priority(ColonySystems.WorkType.CONSTRUCT));
        // One tap sets priority 4 and a second sets 0, and the new value is already saved.
        Touch.tap(view, cell);
        assertEquals(0, store.load().colonists.get(0).priority(ColonySystems.WorkType.CONSTRUCT));
    }

    @Test public void topBarPausesSpeedsAndMutesForGood() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        GameWorld world = view.world();
        SoundPool pool = Touch.field(Touch.<GameAudioManager>field(view, "audio"), "pool");
        Touch.tap(view, "pauseButton");
        assertTrue(world.paused);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ui_tap));
        // Two taps take speed from 1 to 4 and a third goes back to 1.
        Touch.tap(view, "speedButton");
        Touch.tap(view, "speedButton");
        assertEquals(4f, world.speed, 0f);
        Touch.tap(view, "speedButton");
        assertEquals(1f, world.speed, 0f);
        Touch.tap(view, "soundButton");
        // A new audio manager reads the mute back, so it is kept beyond this view.
        assertTrue(new GameAudioManager(RuntimeEnvironment.getApplication()).isMuted());
    }

    @Test public void dragPansAndPinchZooms() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        float camX = Touch.field(view, "camX"), tile = Touch.field(view, "tile");
        dragTiles(view, 18, 15, 22, 15);
        // Dragging four tiles right moves the camera four tiles left.
        assertEquals(camX - 4, Touch.<Float>field(view, "camX"), .01f);
        Touch.pinch(view, 450, 250, 1.6f);
        assertTrue(Touch.<Float>field(view, "tile") > tile);
    }

    @Test public void theTutorialAdvancesSkipsAndKeepsItsStep() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        TutorialController tutorial = Touch.field(view, "tutorial");
        // Selecting a settler card moves the tutorial to ORDERS; skipping hides it and saves DONE
        // for later launches.
        Touch.tap(view, Touch.<RectF[]>field(view, "pawnCards")[0]);
        assertEquals(TutorialController.Step.ORDERS, tutorial.step());
        Touch.tap(view, "tutorialSkip");
        assertFalse(tutorial.visible());
        assertEquals(TutorialController.Step.DONE, new TutorialController(RuntimeEnvironment.getApplication()).step());
    }

    @Test public void aChargedBondActivatesOnTapAndAnEmptyOneIsRefused() throws Exception {
        HavenView view = Touch.colony(Touch.landed());
        GameWorld world = view.world();
        // A charge of 40 is not enough; only BOND_MAX lets the bond fire.
        world.setBondForTest(40f, 0f);
        Touch.tap(view, "bondButton");
        assertEquals("The bond is not charged yet", ui(view).toast);
        assertEquals(1f, world.teamWorkMultiplier(), 0f);
        world.setBondForTest(GameWorld.BOND_MAX, 0f);
        Touch.tap(view, "bondButton");
        assertEquals("Resonance bond unleashed", ui(view).toast);
        // Active bond multipliers: work 1.65, combat 1.8, damage taken 0.55.
        assertEquals(1.65f, world.teamWorkMultiplier(), 0f);
        assertEquals(1.8f, world.teamCombatMultiplier(), 0f);
        assertEquals(.55f, world.teamDamageTakenMultiplier(), 0f);
        SoundPool pool = Touch.field(Touch.<GameAudioManager>field(view, "audio"), "pool");
        // The chime plays from the game loop, so the loop is resumed and polled for up to 2
        // seconds before pausing again.
        view.resume();
        for (int i = 0; i < 100 && !shadowOf(pool).wasResourcePlayed(R.raw.resonance_chime); i++) Thread.sleep(20);
        view.pause();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.resonance_chime));
    }

    @Test public void aTapAfterTheEndBeginsANewLandingThatStaysSaved() throws Exception {
        ActivityController<MainActivity> game = Touch.launch(Touch.landed());
        HavenView view = (HavenView) Touch.screen(game.get());
        // Pausing first stops the loop while the result is set by hand.
        view.pause();
        GameWorld ended = view.world();
        ended.result = GameWorld.Result.WON;
        // Any tap on a finished game replaces the world and saves a playing one.
        Touch.tap(view, 450, 250);
        assertNotSame(ended, view.world());
        assertEquals(GameWorld.Result.PLAYING, store.load().result);
        game.pause().stop().destroy();
        assertEquals(GameWorld.Result.PLAYING, store.load().result);
        // Launching with nothing landed opens RegionView, not the colony.
        assertTrue(Touch.screen(Touch.launch(null).get()) instanceof RegionView);
    }

    @Test public void ambiencePlaysWithTheActivityAndPausesWithIt() throws Exception {
        // The fake player gets a 2000 ms clip so ambience can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<MainActivity> game = Touch.launch(Touch.landed());
        GameAudioManager audio = Touch.field(game.get(), "audio");
        MediaPlayer ambience = Touch.field(audio, "ambience");
        assertTrue(ambience.isPlaying());
        game.pause();
        assertFalse(ambience.isPlaying());
    }
}
