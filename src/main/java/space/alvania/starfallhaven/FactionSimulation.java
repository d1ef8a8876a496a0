/*
 * Builds and advances the factions of the regional map. generate sorts the map's landing sites by
 * a seeded hash and places four settlements for three factions, keeping them away from an
 * exclusion cell. Each advanceTurn then lets every settlement pick a strategy from a hash of seed,
 * turn and settlement, weighted by its faction's relation, and applies that strategy's changes to
 * the settlement's stats and the faction's standing. Every random choice goes through
 * RegionalMap.hash with a distinct salt. The package-private empty, addFaction and addSettlement
 * build a simulation field by field without generation.
 */
package space.alvania.starfallhaven;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Deterministic faction and settlement agents for the regional map. */
public final class FactionSimulation {
    /**
     * Derived from standing through relationFor rather than stored.
     */
    public enum Relation { FRIENDLY, NEUTRAL, HOSTILE }
    public enum Strategy { TRADE, DEVELOP, EXPLORE, PRESSURE }

    /**
     * A settlement's position is fixed, while population, prosperity and security change each turn
     * and are clamped afterwards to 1..999, 0..100 and 0..100.
     */
    public static final class Settlement {
        public final String id;
        public final String name;
        public final String factionId;
        public final int x;
        public final int y;
        public int population;
        public int prosperity;
        public int security;
        /**
         * DEVELOP stands until the first advanceTurn sets a real choice.
         */
        public Strategy lastStrategy = Strategy.DEVELOP;

        Settlement(String id, String name, String factionId, int x, int y,
                   int population, int prosperity, int security) {
            this.id = id;
            this.name = name;
            this.factionId = factionId;
            this.x = x;
            this.y = y;
            this.population = population;
            this.prosperity = prosperity;
            this.security = security;
        }
    }

    /**
     * Standing is clamped to -100..100 from construction on, and relation() re-derives the
     * relation on each call.
     */
    public static final class Faction {
        public final String id;
        public final String name;
        public int standing;
        public final List<Settlement> settlements = new ArrayList<Settlement>();

        Faction(String id, String name, int standing) {
            this.id = id;
            this.name = name;
            this.standing = clamp(standing, -100, 100);
        }

        public Relation relation() { return relationFor(standing); }
    }

    /**
     * Mixed into every hash, so the same seed and map give the same sites, stats and choices.
     */
    public final long seed;
    public int strategicTurn;
    public final List<Faction> factions = new ArrayList<Faction>();

    private FactionSimulation(long seed) { this.seed = seed; }

    /**
     * Order matters: sites are sorted, the exclusion cell is marked, then factions are created in
     * table order. Each settlement's cell is marked before the next choose call, so later scans
     * skip it.
     */
    public static FactionSimulation generate(long seed, RegionalMap map,
                                             int exclusionX, int exclusionY) {
        FactionSimulation simulation = new FactionSimulation(seed);
        String[][] names = {
                { "skyloom", "Skyloom Cooperative" },
                { "emberline", "Emberline Wardens" },
                { "quiet-comet", "Quiet Comet Circle" }
        };
        // Starting standings that relationFor reads as FRIENDLY (38), NEUTRAL (4) and HOSTILE
        // (-42).
        int[] relations = { 38, 4, -42 };
        final List<RegionalMap.Cell> sites =
                new ArrayList<RegionalMap.Cell>(map.validLandingSites());
        // Sorting by a salt-211 hash makes the site order depend on the seed rather than on the
        // order validLandingSites returns.
        Collections.sort(sites, new Comparator<RegionalMap.Cell>() {
            @Override public int compare(RegionalMap.Cell a, RegionalMap.Cell b) {
                return Long.compare(RegionalMap.hash(seed, a.x, a.y, 211),
                        RegionalMap.hash(seed, b.x, b.y, 211));
            }
        });
        // Occupied cells; the exclusion cell is marked only when it lies on the map.
        boolean[][] used = new boolean[map.width][map.height];
        if (map.inside(exclusionX, exclusionY)) used[exclusionX][exclusionY] = true;
        for (int factionIndex = 0; factionIndex < names.length; factionIndex++) {
            Faction faction = new Faction(names[factionIndex][0], names[factionIndex][1],
                    relations[factionIndex]);
            simulation.factions.add(faction);
            // Only the second faction gets two settlements, so four are placed in all, matching
            // the shape of the name table.
            int settlementCount = factionIndex == 1 ? 2 : 1;
            for (int i = 0; i < settlementCount; i++) {
                RegionalMap.Cell site = choose(sites, used, exclusionX, exclusionY,
                        factionIndex, i);
                used[site.x][site.y] = true;
                // Each stat uses its own salt plus the faction index. For a non-negative hash,
                // population falls in 14..36, prosperity in 28..62 and security in 30..69.
                int population = 14 + (int) (RegionalMap.hash(seed, site.x, site.y,
                        301 + factionIndex) % 23L);
                int prosperity = 28 + (int) (RegionalMap.hash(seed, site.x, site.y,
                        401 + factionIndex) % 35L);
                int security = 30 + (int) (RegionalMap.hash(seed, site.x, site.y,
                        501 + factionIndex) % 40L);
                faction.settlements.add(new Settlement(
                        faction.id + "-" + (i + 1), settlementName(factionIndex, i),
                        faction.id, site.x, site.y, population, prosperity, security));
            }
        }
        return simulation;
    }

    /**
     * Returns the first site in sorted order that is unused and at Manhattan distance at least 3 +
     * factionIndex from the exclusion cell, so faction 2 needs 5 or more. If there is none, it
     * returns sites[(factionIndex * 3 + settlementIndex) % size] whether used or not, e.g. faction
     * 1, settlement 1 gives index 4. An empty list makes the modulo throw ArithmeticException.
     */
    private static RegionalMap.Cell choose(List<RegionalMap.Cell> sites, boolean[][] used,
                                           int exclusionX, int exclusionY,
                                           int factionIndex, int settlementIndex) {
        int target = (factionIndex * 3 + settlementIndex) % sites.size();
        RegionalMap.Cell fallback = sites.get(target);
        for (RegionalMap.Cell site : sites) {
            int dx = site.x - exclusionX;
            int dy = site.y - exclusionY;
            if (!used[site.x][site.y] && Math.abs(dx) + Math.abs(dy) >= 3 + factionIndex)
                return site;
        }
        return fallback;
    }

    /**
     * Indexed by the same faction and settlement indices that generate uses, with one, two and one
     * names.
     */
    private static String settlementName(int factionIndex, int settlementIndex) {
        String[][] names = {
                { "Prism Orchard" },
                { "Cinderwatch", "Copper Relay" },
                { "Moonwake Refuge" }
        };
        return names[factionIndex][settlementIndex];
    }

    /**
     * 25 and above is friendly and -25 and below is hostile, so 24 is neutral and -25 is hostile.
     */
    public static Relation relationFor(int standing) {
        return standing >= 25 ? Relation.FRIENDLY
                : standing <= -25 ? Relation.HOSTILE : Relation.NEUTRAL;
    }

    /**
     * Linear scan by id; returns null for an unknown id.
     */
    public Faction faction(String id) {
        for (Faction faction : factions) if (faction.id.equals(id)) return faction;
        return null;
    }

    /**
     * A new read-only list in faction order; the Settlement objects inside it can still be
     * changed.
     */
    public List<Settlement> settlements() {
        List<Settlement> all = new ArrayList<Settlement>();
        for (Faction faction : factions) all.addAll(faction.settlements);
        return Collections.unmodifiableList(all);
    }

    /**
     * An unknown id is ignored, and the result is clamped, e.g. 95 + 10 becomes 100.
     */
    public void changeStanding(String factionId, int delta) {
        Faction faction = faction(factionId);
        if (faction != null)
            faction.standing = clamp(faction.standing + delta, -100, 100);
    }

    /**
     * Day d corresponds to turn d - 1, and days of 1 or less target turn 0. It only runs forward:
     * from turn 2, day 5 runs turns 3 and 4, and a target already passed does nothing.
     */
    public void advanceToDay(int day) {
        int target = Math.max(0, day - 1);
        while (strategicTurn < target) advanceTurn();
    }

    public void advanceTurn() {
        // The turn is incremented first, so this turn's hashes and turn-parity rules use the new
        // number.
        strategicTurn++;
        for (Faction faction : factions) for (Settlement settlement : faction.settlements) {
            // XORing the turn into the seed and salting with the id hash gives each settlement a
            // separate choice on each turn.
            long choice = RegionalMap.hash(seed ^ strategicTurn, settlement.x,
                    settlement.y, settlement.id.hashCode() + 617);
            // Read per settlement, so a standing change from an earlier settlement in the same
            // turn can shift the relation used for the faction's next settlement.
            Relation relation = faction.relation();
            // Hostile factions pick DEVELOP when choice % 4 is 0 and PRESSURE otherwise; friendly
            // ones pick TRADE when choice % 3 is 0 and DEVELOP otherwise; neutral ones pick
            // EXPLORE on an even choice and DEVELOP otherwise.
            Strategy strategy = relation == Relation.HOSTILE
                    ? (choice % 4L == 0L ? Strategy.DEVELOP : Strategy.PRESSURE)
                    : relation == Relation.FRIENDLY
                    ? (choice % 3L == 0L ? Strategy.TRADE : Strategy.DEVELOP)
                    : (choice % 2L == 0L ? Strategy.EXPLORE : Strategy.DEVELOP);
            settlement.lastStrategy = strategy;
            switch (strategy) {
                case TRADE:
                    settlement.prosperity += 3;
                    // Trade adds one settler only on turns divisible by 3.
                    settlement.population += strategicTurn % 3 == 0 ? 1 : 0;
                    faction.standing = clamp(faction.standing + 1, -100, 100);
                    break;
                case DEVELOP:
                    settlement.prosperity += 2;
                    settlement.security += 1;
                    // Adds one settler on odd turns and none on even ones.
                    settlement.population += strategicTurn % 2;
                    break;
                case EXPLORE:
                    settlement.prosperity += 1;
                    settlement.security += 2;
                    break;
                case PRESSURE:
                    settlement.security += 3;
                    settlement.prosperity = Math.max(0, settlement.prosperity - 1);
                    faction.standing = clamp(faction.standing - 1, -100, 100);
                    break;
            }
            // The clamps run after every strategy, so the settlement ranges hold whichever branch
            // was taken.
            settlement.population = clamp(settlement.population, 1, 999);
            settlement.prosperity = clamp(settlement.prosperity, 0, 100);
            settlement.security = clamp(settlement.security, 0, 100);
        }
    }

    /**
     * Has no factions; the preset turn lets advanceToDay continue from that point instead of
     * replaying earlier turns.
     */
    static FactionSimulation empty(long seed, int strategicTurn) {
        FactionSimulation simulation = new FactionSimulation(seed);
        simulation.strategicTurn = strategicTurn;
        return simulation;
    }

    static Faction addFaction(FactionSimulation simulation, String id, String name,
                              int standing) {
        Faction faction = new Faction(id, name, standing);
        simulation.factions.add(faction);
        return faction;
    }

    /**
     * The faction id is taken from the owning faction, and the given lastStrategy replaces the
     * constructor's DEVELOP default.
     */
    static Settlement addSettlement(Faction faction, String id, String name, int x, int y,
                                    int population, int prosperity, int security,
                                    Strategy lastStrategy) {
        Settlement settlement = new Settlement(id, name, faction.id, x, y,
                population, prosperity, security);
        settlement.lastStrategy = lastStrategy;
        faction.settlements.add(settlement);
        return settlement;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
