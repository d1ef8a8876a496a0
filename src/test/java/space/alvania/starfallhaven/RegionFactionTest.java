/*
 * Unit tests that build RegionalMap and FactionSimulation from fixed seeds and check map
 * generation, settlement placement, strategic turns and value limits through their public fields
 * and methods. The landing test goes through GameWorld instead, selecting and confirming sites the
 * way the game does. Each test builds its own objects, so no state carries over between tests.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.EnumSet;

/** RegionalMap's generation, FactionSimulation's placement and turns, and landing selection. */
public class RegionFactionTest {
    /**
     * Two maps from seed 7 are compared over an 18 by 12 grid of cells, which assumes the
     * one-argument constructor makes at least that many cells.
     */
    @Test public void mapsAreDeterministicWithThreeLandingSitesAndNoCoastLanding() {
        RegionalMap a = new RegionalMap(7L), b = new RegionalMap(7L), c = new RegionalMap(8L);
        boolean differs = false;
        for (int x = 0; x < 18; x++) for (int y = 0; y < 12; y++) {
            assertEquals(a.cell(x, y).biome, b.cell(x, y).biome);
            assertEquals(a.cell(x, y).suitability, b.cell(x, y).suitability);
            // The flag is ORed in, so a single cell whose suitability differs under seed 8 is
            // enough to pass, while any mismatch between the two seed-7 maps fails at once.
            differs |= a.cell(x, y).suitability != c.cell(x, y).suitability;
        }
        assertTrue(differs);
        // Three hundred seeds with the three-argument constructor must each give at least three
        // valid sites, none on shimmer coast, and a best site that can land.
        for (long seed = 1; seed <= 300; seed++) {
            RegionalMap map = new RegionalMap(seed, 6, 4);
            assertTrue(map.validLandingSites().size() >= 3);
            for (RegionalMap.Cell cell : map.validLandingSites()) assertNotEquals(RegionalMap.Biome.SHIMMER_COAST, cell.biome);
            assertTrue(map.bestLandingSite().canLand());
        }
        // A coast cell built by hand reports canLand false whatever its other values, so the biome
        // alone refuses a landing.
        assertFalse(new RegionalMap.Cell(0, 0, RegionalMap.Biome.SHIMMER_COAST, EnumSet.noneOf(RegionalMap.Resource.class),
                50, 50, 50, 100).canLand());
    }

    /**
     * For each of sixty seeds, factions are generated around the map's best site and must hold
     * four settlements in all.
     */
    @Test public void settlementsStayAwayFromTheLandingSite() {
        for (long seed = 1; seed <= 60; seed++) {
            RegionalMap map = new RegionalMap(seed);
            RegionalMap.Cell site = map.bestLandingSite();
            FactionSimulation simulation = FactionSimulation.generate(seed, map, site.x, site.y);
            assertEquals(4, simulation.settlements().size());
            // For faction index i, the Manhattan distance from each of its settlements to the site
            // must be at least 3 + i: 3 for the first faction, 4 for the second and 5 for the
            // third. Settlements of any later faction are not checked.
            for (int i = 0; i < 3; i++) for (FactionSimulation.Settlement s : simulation.factions.get(i).settlements)
                assertTrue(Math.abs(s.x - site.x) + Math.abs(s.y - site.y) >= 3 + i);
        }
    }

    @Test public void landingSelectionRegeneratesFactionsUntilConfirmed() {
        GameWorld world = new GameWorld(84621L);
        RegionalMap.Cell first = world.selectedLandingSite(), other = null;
        // other ends up as the last valid site that is not the same object as first, so this map
        // must have at least two valid sites.
        for (RegionalMap.Cell cell : world.regionalMap.validLandingSites()) if (cell != first) other = cell;
        // The first settlement's x is kept so that returning to the first site can be shown to
        // rebuild the same factions.
        int firstX = world.factionSimulation.settlements().get(0).x;
        assertTrue(world.selectLandingSite(other.x, other.y));
        // An x of -1 lies off the map and is refused.
        assertFalse(world.selectLandingSite(-1, 0));
        assertTrue(world.selectLandingSite(first.x, first.y));
        // Reselecting the first site gives the same settlement x as before, so factions for a site
        // depend only on the seed and that site.
        assertEquals(firstX, world.factionSimulation.settlements().get(0).x);
        assertTrue(world.confirmLandingSite());
        // Confirming is accepted once; after that a second confirm and any new selection are
        // refused.
        assertFalse(world.confirmLandingSite());
        assertFalse(world.selectLandingSite(other.x, other.y));
    }

    @Test public void turnsFollowRelationsAndStayClamped() {
        RegionalMap map = new RegionalMap(84621L);
        FactionSimulation simulation = FactionSimulation.generate(84621L, map, 9, 6);
        // After one turn, each settlement's strategy must lie in its faction's allowed pair: trade
        // or develop for index 0, explore or develop for 1, pressure or develop for 2.
        simulation.advanceTurn();
        EnumSet<FactionSimulation.Strategy>[] allowed = new EnumSet[] {
            EnumSet.of(FactionSimulation.Strategy.TRADE, FactionSimulation.Strategy.DEVELOP),
            EnumSet.of(FactionSimulation.Strategy.EXPLORE, FactionSimulation.Strategy.DEVELOP),
            EnumSet.of(FactionSimulation.Strategy.PRESSURE, FactionSimulation.Strategy.DEVELOP) };
        for (int i = 0; i < 3; i++) for (FactionSimulation.Settlement s : simulation.factions.get(i).settlements)
            assertTrue(allowed[i].contains(s.lastStrategy));
        // One settlement's security is pushed to 100 before the long run, so the clamp checks
        // below also cover a value that starts at the limit.
        simulation.factions.get(2).settlements.get(0).security = 100;
        simulation.advanceToDay(300);
        // With one turn already taken, advancing to day 300 leaves strategicTurn at 299; a later
        // call for day 5 does not move it back.
        assertEquals(299, simulation.strategicTurn);
        simulation.advanceToDay(5);
        assertEquals(299, simulation.strategicTurn);
        for (FactionSimulation.Faction f : simulation.factions) {
            assertTrue(f.standing >= -100 && f.standing <= 100);
            for (FactionSimulation.Settlement s : f.settlements)
                assertTrue(s.population >= 1 && s.prosperity <= 100 && s.security <= 100 && s.prosperity >= 0);
        }
        // Lowering standing by 500 stops at the floor of -100.
        simulation.changeStanding("quiet-comet", -500);
        assertEquals(-100, simulation.faction("quiet-comet").standing);
        // 25 already counts as friendly and -25 as hostile, while -24 stays neutral.
        assertEquals(FactionSimulation.Relation.FRIENDLY, FactionSimulation.relationFor(25));
        assertEquals(FactionSimulation.Relation.NEUTRAL, FactionSimulation.relationFor(-24));
        assertEquals(FactionSimulation.Relation.HOSTILE, FactionSimulation.relationFor(-25));
    }
}
