/*
 * Checks how ChronicleDirector picks an incident from a world Snapshot and a ChronicleHistory, and
 * how ChronicleHistory stores, bounds and rewrites its entries. Tests build inputs through two
 * helpers: snap fills a Snapshot with fixed seed, wood and tension, and after makes a history
 * holding one past incident. Selection is expected to depend only on the snapshot and the
 * history's size, so repeated calls must agree. Eligibility is probed at the edges of cooldowns
 * and conditions, and Snapshot and Entry constructors are shown clamping bad numbers.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

/** ChronicleDirector's selection rules and ChronicleHistory's ledger. */
public class ChronicleRulesTest {
    private final ChronicleDirector director = new ChronicleDirector();

    /**
     * Parameters come in the order day, food, stone, but Snapshot takes wood, stone, food, so this
     * call reorders them; wood is fixed at 10, components and friendly relations at 0, settlers
     * equal living, best standing 0 and tension 20.
     */
    private static ChronicleDirector.Snapshot snap(int day, int food, int stone, int crystal, int living, int known,
                                                   int hostile, int threat) {
        return new ChronicleDirector.Snapshot(84621L, day, 10, stone, food, crystal, 0, living, living, known, 0,
                hostile, 0, threat, 20);
    }

    /**
     * The entry's seed and tension are fixed at 1 and 20, so only the incident id and day matter
     * to the rules under test.
     */
    private static ChronicleHistory after(ChronicleDirector.Incident incident, int day) {
        ChronicleHistory history = new ChronicleHistory();
        history.add(new ChronicleHistory.Entry(day, incident.id, 1L, 20, incident.headline));
        return history;
    }

    /**
     * A null history and an empty one must give the same incident, seed and consequence; one entry
     * in the history is enough to move the seed.
     */
    @Test public void selectionIsDeterministicAndHistorySizeChangesTheSeed() {
        ChronicleDirector.Snapshot snapshot = snap(6, 40, 10, 5, 3, 3, 1, 10);
        ChronicleDirector.Outcome a = director.select(snapshot, null), b = director.select(snapshot, new ChronicleHistory());
        assertEquals(a.incident, b.incident);
        assertEquals(a.selectionSeed, b.selectionSeed);
        assertEquals(a.consequence.foodDelta, b.consequence.foodDelta);
        assertNotEquals(a.selectionSeed, director.select(snapshot, after(ChronicleDirector.Incident.SICKNESS, 1)).selectionSeed);
        // The offline narrative is the headline, a spaced dash and the synopsis; a null outcome
        // gives a fixed quiet line.
        assertEquals(a.incident.headline + " — " + a.incident.synopsis, director.offlineNarrative(a));
        assertEquals("The chronicle remains quiet.", director.offlineNarrative(null));
    }

    /**
     * Each pair finds a boundary: AURORA_BLOOM last seen on day 3 is refused on day 7 and allowed
     * on day 8, CROP_BLIGHT opens on day 3 with 8 food for 3 settlers but not 11 food for 6,
     * HOSTILE_PROBE needs threat 45 rather than 44, and CRYSTAL_STORM waits for day 8.
     */
    @Test public void cooldownsAndConditionsDecideEligibility() {
        ChronicleDirector.Incident bloom = ChronicleDirector.Incident.AURORA_BLOOM;
        assertFalse(director.eligible(bloom, snap(7, 20, 0, 0, 3, 3, 0, 0), after(bloom, 3)));
        assertTrue(director.eligible(bloom, snap(8, 20, 0, 0, 3, 3, 0, 0), after(bloom, 3)));
        ChronicleDirector.Incident blight = ChronicleDirector.Incident.CROP_BLIGHT;
        assertFalse(director.eligible(blight, snap(2, 20, 0, 0, 3, 3, 0, 0), null));
        assertTrue(director.eligible(blight, snap(3, 8, 0, 0, 3, 3, 0, 0), null));
        assertFalse(director.eligible(blight, snap(3, 11, 0, 0, 6, 3, 0, 0), null));
        ChronicleDirector.Incident probe = ChronicleDirector.Incident.HOSTILE_PROBE;
        assertFalse(director.eligible(probe, snap(5, 20, 0, 0, 3, 12, 0, 44), null));
        assertTrue(director.eligible(probe, snap(5, 20, 0, 0, 3, 12, 0, 45), null));
        assertFalse(director.eligible(ChronicleDirector.Incident.TRADE_OPPORTUNITY, snap(5, 20, 0, 0, 3, 2, 2, 0), null));
        assertFalse(director.eligible(ChronicleDirector.Incident.CRYSTAL_STORM, snap(7, 20, 0, 0, 3, 3, 0, 0), null));
        assertTrue(director.eligible(ChronicleDirector.Incident.CRYSTAL_STORM, snap(8, 20, 0, 0, 3, 3, 0, 0), null));
        assertFalse(director.eligible(ChronicleDirector.Incident.REFUGEES, snap(9, 14, 0, 0, 5, 3, 0, 0), null));
    }

    /**
     * Each incident, QUIET_DAY included, is logged on day 9, so nothing passes its cooldown;
     * QUIET_DAY must still be chosen, as the only eligible weight, 1.
     */
    @Test public void aQuietDayIsForcedWhenEverythingIsCoolingDown() {
        ChronicleHistory history = new ChronicleHistory();
        for (ChronicleDirector.Incident incident : ChronicleDirector.Incident.values())
            history.add(new ChronicleHistory.Entry(9, incident.id, incident.ordinal(), 20, incident.headline));
        ChronicleDirector.Outcome outcome = director.select(snap(9, 50, 5, 5, 4, 3, 1, 50), history);
        assertEquals(ChronicleDirector.Incident.QUIET_DAY, outcome.incident);
        assertEquals(Collections.singletonMap(ChronicleDirector.Incident.QUIET_DAY, 1), outcome.eligibleWeights);
    }

    /**
     * Over 299 days with 9 food, 1 stone and 0 crystal, no consequence may take more than the
     * stock or remove crystal.
     */
    @Test public void consequencesNeverTakeMoreThanTheStockAndSnapshotsAreNormalized() {
        for (int day = 1; day < 300; day++) {
            ChronicleDirector.Snapshot snapshot = snap(day, 9, 1, 0, 2, 3, 1, 60);
            ChronicleDirector.Consequence c = director.select(snapshot, null).consequence;
            assertTrue(-c.foodDelta <= 9 && -c.stoneDelta <= 1 && c.crystalDelta >= 0);
        }
        // The arguments map to seed, day 0, wood, stone, food, crystal, components -5, the five
        // counts -1, best standing -300, threat 150 and tension -4; the constructor raises day to
        // 1, food to 0, standing to -100, lowers threat to 100 and raises tension to 0.
        ChronicleDirector.Snapshot odd = new ChronicleDirector.Snapshot(1L, 0, -5, -5, -5, -5, -5, -1, -1, -1, -1, -1, -300, 150, -4);
        assertEquals(1, odd.day);
        assertEquals(0, odd.food);
        assertEquals(-100, odd.bestStanding);
        assertEquals(100, odd.threat);
        assertEquals(0, odd.tension);
    }

    /**
     * Two entries share seed 5, so replacing by seed changes only the last one; replacing by day
     * and incident finds day 2, and day 3 matches nothing.
     */
    @Test public void narrativesAreReplacedBySeedOrByDayAndIncident() {
        ChronicleHistory history = new ChronicleHistory();
        history.add(new ChronicleHistory.Entry(2, "sickness", 5L, 20, "Old"));
        history.add(new ChronicleHistory.Entry(4, "sickness", 5L, 20, "Newer"));
        assertTrue(history.replaceNarrative(5L, "H", "S", "calm", "GROK"));
        assertEquals("Old", history.entries().get(0).headline);
        assertEquals("GROK", history.last().source);
        assertTrue(history.replaceNarrative(2, "sickness", 99L, "H2", "S2", "calm", "GROK"));
        assertEquals("H2", history.entries().get(0).headline);
        assertFalse(history.replaceNarrative(3, "sickness", 99L, "H", "S", "calm", "GROK"));
        // lastDay gives the latest day for an incident and Integer.MIN_VALUE when it never
        // happened.
        assertEquals(4, history.lastDay("sickness"));
        assertEquals(Integer.MIN_VALUE, history.lastDay("refugees"));
    }

    /**
     * Entry cuts headline to 120, story to 1200 and tone to 48 characters, lowers tension 150 to
     * 100, and replaces the source "grok" with "LOCAL".
     */
    @Test public void entriesAreBounded() {
        ChronicleHistory.Entry entry = new ChronicleHistory.Entry(1, "quiet-day", 0L, 150, "h".repeat(130),
                "s".repeat(1300), "t".repeat(60), "grok");
        assertEquals(120, entry.headline.length());
        assertEquals(1200, entry.story.length());
        assertEquals(48, entry.tone.length());
        assertEquals(100, entry.tensionAfter);
        assertEquals("LOCAL", entry.source);
        // A day below 1 or a blank incident id must throw IllegalArgumentException; reaching the
        // AssertionError means it did not.
        for (Object[] bad : new Object[][] { { 0, "quiet-day" }, { 1, " " } }) {
            try { new ChronicleHistory.Entry((Integer) bad[0], (String) bad[1], 0L, 0, "h"); throw new AssertionError(); }
            catch (IllegalArgumentException expected) { }
        }
    }
}
