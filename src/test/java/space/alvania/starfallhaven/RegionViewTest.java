/*
 * Robolectric tests on a landscape 900 by 420 dp screen that launch MainActivity, take the
 * RegionView it shows and work it only through taps sent by Touch. Results are read back from the
 * view's private status text and from the GameWorld the activity holds, and a cell is located from
 * the private mapFrame and cell fields. Native graphics mode lets Touch.draw render real frames,
 * which lay out the hit areas before each tap.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** R1 to R7, through MainActivity and touches on the region screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegionViewTest {
    /**
     * Set on first use by region(); JUnit makes a new test instance for each test, so each test
     * starts from a fresh launch.
     */
    private MainActivity activity;

    private RegionView region() throws Exception {
        // Launching with no saved world starts a new game; the cast fails if the first screen
        // shown is not the region view.
        if (activity == null) activity = Touch.launch(null).get();
        return (RegionView) Touch.screen(activity);
    }

    /**
     * The centre of cell (x, y) is the frame corner plus (x + 0.5) cells, so x = 2 with a cell
     * size of 30 taps at left + 75. The view is drawn first so the frame and cell size are
     * current.
     */
    private void tapCell(RegionView view, int x, int y) {
        Touch.draw(view);
        RectF frame = Touch.field(view, "mapFrame");
        float cell = Touch.field(view, "cell");
        Touch.tap(view, frame.left + (x + .5f) * cell, frame.top + (y + .5f) * cell);
    }

    /**
     * Drawing before the tap lays out the tab buttons, and drawing after it lays out the row
     * buttons of the newly shown tab for the caller.
     */
    private void tab(RegionView view, int index) {
        Touch.draw(view);
        Touch.tap(view, Touch.<RectF[]>field(view, "tabButtons")[index]);
        Touch.draw(view);
    }

    private static String status(RegionView view) { return Touch.field(view, "status"); }

    @Test public void tappingCellsMovesTheMarkerOnlyToLandableCells() throws Exception {
        RegionView view = region();
        GameWorld world = Touch.world(activity);
        RegionalMap.Cell first = world.selectedLandingSite(), coast = null, other = null;
        // The scan keeps the last coast cell and the last landable cell other than the current
        // site; the test assumes the starting map has both.
        for (int x = 0; x < 18; x++) for (int y = 0; y < 12; y++) {
            RegionalMap.Cell cell = world.regionalMap.cell(x, y);
            if (cell.biome == RegionalMap.Biome.SHIMMER_COAST) coast = cell;
            else if (cell.canLand() && cell != first) other = cell;
        }
        tapCell(view, other.x, other.y);
        assertEquals(other, world.selectedLandingSite());
        assertTrue(status(view), status(view).startsWith("Landing site set: ") && status(view).contains("suitability " + other.suitability));
        // Tapping coast leaves the earlier selection in place and reports the refusal instead.
        tapCell(view, coast.x, coast.y);
        assertEquals(other, world.selectedLandingSite());
        assertTrue(status(view), status(view).startsWith("The lander cannot set down here: shimmer coast"));
    }

    @Test public void landingOpensTheColonyAndRegionReturnsToIt() throws Exception {
        RegionView view = region();
        Touch.tap(view, "landButton");
        HavenView colony = (HavenView) Touch.screen(activity);
        assertTrue(colony.world().landingSiteConfirmed);
        // Pausing stops the colony screen's loop so that nothing runs between the test's steps.
        colony.pause();
        RegionalMap.Cell site = colony.world().selectedLandingSite();
        Touch.tap(colony, "regionButton");
        view = (RegionView) Touch.screen(activity);
        // A fresh GameSaveStore reads back the confirmed landing, so the confirmation was saved to
        // storage.
        assertTrue(new GameSaveStore(activity).load().landingSiteConfirmed);
        // Taps (8, 6) or (9, 6), whichever column the site is not in, to try moving a site that is
        // already fixed.
        tapCell(view, site.x == 9 ? 8 : 9, 6);
        assertEquals(site, colony.world().selectedLandingSite());
        assertTrue(status(view).startsWith("The haven has landed; the site is fixed."));
        // The land button on a landed world just returns to the colony screen.
        Touch.tap(view, "landButton");
        assertTrue(Touch.screen(activity) instanceof HavenView);
    }

    @Test public void buyingIsPaidInCrystalAndRefusedWithoutIt() throws Exception {
        RegionView view = region();
        GameWorld world = Touch.world(activity);
        SocietySystems.Caravan caravan = world.society.caravans.get(0);
        SocietySystems.TradeOffer offer = caravan.offers.get(0);
        int stock = offer.quantity;
        // Tab index 1 shows the caravan rows; the first tap is made with the crystal the new game
        // starts with and must be refused without changing the stock.
        tab(view, 1);
        List<RectF> buy = Touch.field(view, "rowButtons");
        Touch.tap(view, buy.get(0));
        assertEquals("Trade refused: insufficient payment", status(view));
        assertEquals(stock, offer.quantity);
        // With 20 crystal one unit is bought: crystal drops by the unit price, the stock drops by
        // one and wood rises by one, so the first offer must be wood.
        world.crystal = 20;
        int wood = world.wood;
        Touch.tap(view, buy.get(0));
        assertEquals("Bought 1 for " + offer.unitPrice + " crystal: accepted", status(view));
        assertEquals(20 - offer.unitPrice, world.crystal);
        assertEquals(wood + 1, world.wood);
        assertEquals(stock - 1, offer.quantity);
    }

    @Test public void aidTakesFiveFoodAndRaisesStanding() throws Exception {
        RegionView view = region();
        GameWorld world = Touch.world(activity);
        SocietySystems.Faction faction = world.society.factions.get(0);
        int standing = faction.reputation;
        tab(view, 2);
        Touch.tap(view, Touch.<List<RectF>>field(view, "rowButtons").get(0));
        // Food must end at 11 and reputation rise by 7, the same rise SocietyTest expects from a
        // gift of 5.
        assertEquals(11, world.food);
        assertEquals(standing + 7, faction.reputation);
        // The simulation faction with the same id shows the same standing, so aid updates both
        // records.
        assertEquals(standing + 7, world.factionSimulation.faction(faction.id).standing);
        assertEquals("Aid sent to " + faction.name + ": standing " + (standing + 7), status(view));
        RegionalMap.Cell first = world.selectedLandingSite(), other = null;
        for (RegionalMap.Cell cell : world.regionalMap.validLandingSites()) if (cell != first) other = cell;
        // Choosing another site rebuilds the factions, yet the standing gained from aid is kept.
        tapCell(view, other.x, other.y);
        assertEquals(other, world.selectedLandingSite());
        assertEquals(standing + 7, world.factionSimulation.faction(faction.id).standing);
    }

    @Test public void aPlannedChildIsBornAfterTheDueDay() throws Exception {
        RegionView view = region();
        tab(view, 3);
        // Tab index 3 holds the family button, which pairs Mira and Taro and plans a child due on
        // day 7.
        Touch.tap(view, "familyButton");
        assertEquals("Mira and Taro: accepted", status(view));
        Touch.tap(view, "landButton");
        HavenView colony = (HavenView) Touch.screen(activity);
        colony.pause();
        GameWorld world = colony.world();
        assertEquals(7, world.society.families.pregnancies.get(0).dueDay);
        // Setting the time just short of a full day and updating by 0.1 rolls the world into the
        // next day on each pass; the colony must stay at three until day 7.
        while (world.day < 7) {
            assertEquals(3, world.colonists.size());
            world.timeOfDay = .999f;
            world.update(.1f);
        }
        // The child joins as the fourth colonist and counts as a noncombatant.
        assertEquals(4, world.colonists.size());
        GameWorld.Colonist child = world.colonists.get(3);
        assertTrue(child.noncombatant());
        SocietySystems.Person record = world.society.families.person(child.id);
        // 2 * 360 - 1 = 719 days is one short of 720, so the next day roll must move the child
        // from infant to CHILD, and the colonist's age must follow its family record.
        record.ageDays = 2 * 360 - 1;
        world.timeOfDay = .999f;
        world.update(.1f);
        assertEquals(SocietySystems.AgeStage.CHILD, child.ageStage);
        assertEquals(record.ageDays, child.ageDays);
        assertTrue(world.society.families.pregnancies.isEmpty());
    }
}
