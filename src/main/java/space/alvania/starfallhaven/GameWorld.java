/*
 * Runs a single-colony simulation on a 40 by 28 tile grid with no rendering code. The grid, the
 * starting colonists and the regional map with its factions all come from one seed. Player actions
 * arrive through the synchronized public methods: tools, drafting, orders, blueprints, stockpiles
 * and production. The host calls update(dt) each frame to advance the time of day, colonist needs
 * and jobs, enemies, the bond meter and the win or loss state. At each dawn the same call also
 * advances factions, families and caravans and may run the chronicle. Results reach the host
 * through the public fields, the message text and the event queue emptied by drainEvents.
 */
package space.alvania.starfallhaven;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One-colony simulation that is completely independent of Android rendering.
 */
public final class GameWorld {

    /**
     * Grid size shared by the tile arrays, the bounds check in inside and raid spawning; arrays
     * are indexed [x][y], column first.
     */
    public static final int WIDTH = 40;
    public static final int HEIGHT = 28;
    /**
     * Seconds of scaled simulation time per full day; update adds dt / DAY_SECONDS to timeOfDay,
     * so at speed 1 the first nightfall at 0.68 comes (0.68 - 0.25) * 90 = 38.7 seconds after the
     * 0.25 start.
     */
    public static final float DAY_SECONDS = 90f;
    /**
     * Bond charge must reach this cap before activateBond succeeds, and chargeBond never lets it
     * go past the cap.
     */
    public static final float BOND_MAX = 100f;
    /**
     * Seconds the bond multipliers stay active after activation; update counts this down by the
     * scaled dt.
     */
    public static final float BOND_DURATION = 10f;
    /**
     * Kept squared so pair checks can compare against dist2 without a square root; 3.25 tiles
     * gives 10.5625.
     */
    private static final float BOND_NEARBY_RANGE2 = 3.25f * 3.25f;
    /**
     * Test enemies take ids counting down from -1, so they stay apart from the positive ids that
     * newId hands out.
     */
    private static long NEXT_TEST_ID = -1L;

    /**
     * Terrain layer; walls live in a separate layer, and blocked treats a cell as impassable when
     * it is outside the grid, water or walled.
     */
    public final Tile[][] tiles = new Tile[WIDTH][HEIGHT];
    public final boolean[][] walls = new boolean[WIDTH][HEIGHT];
    public final List<Colonist> colonists = new ArrayList<>();
    public final List<Enemy> enemies = new ArrayList<>();
    public final List<ColonySystems.Blueprint> blueprints = new ArrayList<>();
    public final List<ColonySystems.StockpileZone> stockpiles = new ArrayList<>();
    public final List<ColonySystems.ResourcePile> resourcePiles = new ArrayList<>();
    public final List<ColonySystems.ProductionJob> productionJobs = new ArrayList<>();
    /**
     * Set by initializeRegion and left null when the world is built without default setup, which
     * is why every landing method checks it.
     */
    public RegionalMap regionalMap;
    /**
     * Landing marker coordinates on the regional map; -1 means no site has been chosen yet.
     */
    public int selectedLandingX = -1;
    public int selectedLandingY = -1;
    public boolean landingSiteConfirmed;
    public FactionSimulation factionSimulation;
    /**
     * Replaced as a whole by initializeSociety; its factions mirror factionSimulation by id, and
     * syncStanding copies reputation from here onto the simulation.
     */
    public SocietySystems.SocietyState society = new SocietySystems.SocietyState();
    public ChronicleHistory chronicleHistory = new ChronicleHistory();
    private final ChronicleDirector chronicleDirector = new ChronicleDirector();
    /**
     * Pending notifications for the host, appended by emit and emptied by drainEvents.
     */
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    public int wood = 12, stone = 8, food = 16, crystal = 0;
    public int components = 0;
    /**
     * chronicleNextDay is the first day on which a dawn runs the chronicle instead of only
     * announcing the new day.
     */
    public int day = 1, chronicleThreat = 0, chronicleTension = 20, chronicleNextDay = 2;
    /**
     * timeOfDay is the fraction of the current day in [0, 1). A negative beaconCharge means no
     * beacon is lit. messageTime counts down the seconds that the latest message stays fresh.
     */
    public float timeOfDay = .25f, beaconCharge = -1f, bondCharge = 0f, bondActiveSeconds = 0f,
            messageTime;
    public boolean paused;
    public float speed = 1f;
    public Tool tool = Tool.GATHER;
    public Result result = Result.PLAYING;
    public String message = "Tap a resource to assign a gathering job";
    /**
     * Limits the nightfall raid to one per day; the dawn rollover in update resets it.
     */
    boolean raidSpawned;
    /**
     * One counter feeds blueprint, zone, pile, job and enemy ids and the numeric part of "haven-N"
     * colonist ids, so an id from one list never repeats in another.
     */
    long nextEntityId = 1L;
    public final long worldSeed;
    /**
     * Shared RNG for terrain, raid placement and injury rolls. Draws happen in call order, so the
     * same seed and the same sequence of calls give the same world.
     */
    final Rng random;

    /**
     * Builds a detached enemy with a negative id and the given health; the caller decides whether
     * to add it to the enemies list.
     */
    static Enemy enemyForTest(float x, float y, float health) {
        Enemy enemy = new Enemy(NEXT_TEST_ID--, x, y);
        enemy.health = health;
        return enemy;
    }

    /**
     * Public entry point; always performs the full default setup.
     */
    public GameWorld(long seed) { this(seed, true); }

    /**
     * The order matters: the terrain is drawn from random before anything else, and the starters
     * must exist before initializeSociety copies colonists into the family registry. With
     * defaultSetup false the tiles stay null and there are no colonists or factions.
     */
    GameWorld(long seed, boolean defaultSetup) {
        worldSeed = seed;
        random = new Rng(seed);
        if (defaultSetup) {
            generate();
            initializeRegion(seed);
            addStarter("Mira", WIDTH / 2f - 0.5f, HEIGHT / 2f - 0.5f, ColonySystems.Trait.KINDLED_SPIRIT,
                    ColonySystems.Skill.MEDIC, 5);
            addStarter("Taro", WIDTH / 2f + 0.5f, HEIGHT / 2f - 0.5f,
                    ColonySystems.Trait.STEADY_HANDS, ColonySystems.Skill.BUILD, 6);
            addStarter("Sol", WIDTH / 2f - 0.5f, HEIGHT / 2f + 0.5f, ColonySystems.Trait.STAR_LISTENER,
                    ColonySystems.Skill.CRAFT, 6);
            initializeSociety(seed);
        }
    }

    /**
     * Picks the map's best landing site as the initial marker, then generates factions around that
     * site from the same seed.
     */
    void initializeRegion(long seed) {
        regionalMap = new RegionalMap(seed);
        RegionalMap.Cell spawn = regionalMap.bestLandingSite();
        selectedLandingX = spawn.x;
        selectedLandingY = spawn.y;
        factionSimulation = FactionSimulation.generate(seed, regionalMap, selectedLandingX,
                selectedLandingY);
    }

    /**
     * Rebuilds society from the current faction simulation: one society faction per simulated
     * faction, a starting caravan for every faction that is not hostile, and an adult family
     * record for each existing colonist. It needs factionSimulation to be non-null.
     */
    void initializeSociety(long seed) {
        society = new SocietySystems.SocietyState();
        for (FactionSimulation.Faction f : factionSimulation.factions) {
            SocietySystems.Faction societyFaction = new SocietySystems.Faction(f.id, f.name, f.standing);
            society.factions.add(societyFaction);
            if (f.relation() != FactionSimulation.Relation.HOSTILE) {
                society.caravans.add(SocietySystems.Caravan.create("skiff-" + f.id, societyFaction, seed, 1));
            }
        }
        for (Colonist colonist : colonists) {
            society.families.add(new SocietySystems.Person(colonist.id, colonist.name,
                    SocietySystems.AgeStage.ADULT, colonist.ageDays));
        }
    }

    /**
     * Each starter gets one trait, one specialty skill at the given level and haul skill 3; every
     * other skill keeps the default of 1 set by the constructor.
     */
    private void addStarter(String name, float px, float py, ColonySystems.Trait trait,
            ColonySystems.Skill skill, int level) {
        Colonist colonist = new Colonist(newColonistId(), name, px, py);
        colonist.traits.add(trait);
        colonist.setSkill(skill, level);
        colonist.setSkill(ColonySystems.Skill.HAUL, 3);
        colonists.add(colonist);
    }

    /** Adds a non-combatant infant or child colonist under the given id. */
    public synchronized Colonist addDependent(String id, String name, SocietySystems.AgeStage stage,
            int ageDays, float px, float py) {
        if (stage == null || stage == SocietySystems.AgeStage.ADULT) {
            throw new IllegalArgumentException("dependent must be infant or child");
        }
        Colonist dependent = new Colonist(id, name, px, py);
        dependent.ageStage = stage;
        dependent.ageDays = Math.max(0, ageDays);
        dependent.drafted = false;
        colonists.add(dependent);
        return dependent;
    }

    /**
     * Consumes the shared counter, so colonist ids and object ids advance together.
     */
    private String newColonistId() {
        return "haven-" + (nextEntityId++);
    }

    long newId() {
        return nextEntityId++;
    }

    /**
     * The same random draw n picks each tile. Border tiles with n < 0.45 become water, and every
     * resource band lies below 0.25, so border tiles only ever become water or grass. Inside tiles
     * are tree 11%, rock 7%, berry 4.5%, crystal 2.5% and grass otherwise.
     */
    private void generate() {
        for (int x = 0; x < WIDTH; x++) for (int y = 0; y < HEIGHT; y++) {
            double edge = Math.min(Math.min(x, WIDTH - 1 - x), Math.min(y, HEIGHT - 1 - y));
            double n = random.nextDouble();
            if (edge < 1 && n < 0.45) tiles[x][y] = Tile.WATER;
            else if (n < 0.11) tiles[x][y] = Tile.TREE;
            else if (n < 0.18) tiles[x][y] = Tile.ROCK;
            else if (n < 0.225) tiles[x][y] = Tile.BERRY;
            else if (n < 0.25) tiles[x][y] = Tile.CRYSTAL;
            else tiles[x][y] = Tile.GRASS;
        }
        // Clears an 8 by 8 grass square (x 16 to 23, y 10 to 17) so the starters placed around
        // (19.5, 13.5) to (20.5, 14.5) begin on walkable open ground.
        for (int x = WIDTH / 2 - 4; x <= WIDTH / 2 + 3; x++)
            for (int y = HEIGHT / 2 - 4; y <= HEIGHT / 2 + 3; y++)
                tiles[x][y] = Tile.GRASS;
    }

    /**
     * Linear search by id; returns null when no colonist has it.
     */
    public synchronized Colonist colonist(String id) {
        for (Colonist colonist : colonists) if (colonist.id.equals(id)) return colonist;
        return null;
    }

    /** Lets the player survey before landing by moving or replacing the landing marker. */
    public synchronized boolean selectLandingSite(int x, int y) {
        // Moving the marker regenerates factions from the world seed for the new site, so
        // returning to a site reproduces its factions; their standings keep the society's
        // reputations. Nothing can change after confirmation.
        if (landingSiteConfirmed || regionalMap == null || !regionalMap.inside(x, y)
                || !regionalMap.cell(x, y).canLand()) return false;
        // The marker only moves after the site passes every check above, so a rejected call leaves
        // the previous site and factions untouched.
        selectedLandingX = x;
        selectedLandingY = y;
        factionSimulation = FactionSimulation.generate(worldSeed, regionalMap, x, y);
        // Factions are matched by id; a society faction that has no counterpart in the regenerated
        // simulation keeps its reputation but has nothing to copy onto.
        for (SocietySystems.Faction faction : society.factions) syncStanding(faction.id);
        return true;
    }

    /** Commits the lander at the selected site. */
    public synchronized boolean confirmLandingSite() {
        // Checks canLand again at confirmation, and it succeeds only once; after that,
        // selectLandingSite also refuses.
        if (landingSiteConfirmed || selectedLandingX < 0 || regionalMap == null
                || !regionalMap.cell(selectedLandingX, selectedLandingY).canLand()) return false;
        landingSiteConfirmed = true;
        return true;
    }

    /**
     * Returns null before the region exists or before any site is chosen.
     */
    public synchronized RegionalMap.Cell selectedLandingSite() {
        if (regionalMap == null || selectedLandingX < 0) return null;
        return regionalMap.cell(selectedLandingX, selectedLandingY);
    }

    /**
     * Returns null only for an unknown caravan or an offer index out of range. Otherwise it
     * returns the caravan's receipt, accepted or not. Crystal is paid through a temporary purse
     * that the caravan debits, and the stock is written back only on acceptance.
     */
    public synchronized SocietySystems.TradeReceipt buyTrade(String caravanId, int offerIndex,
            int requestedQuantity) {
        SocietySystems.Caravan caravan = null;
        for (SocietySystems.Caravan candidate : society.caravans) {
            if (candidate.id.equals(caravanId)) { caravan = candidate; break; }
        }
        if (caravan == null || offerIndex < 0 || offerIndex >= caravan.offers.size()) return null;
        SocietySystems.Inventory purse = new SocietySystems.Inventory();
        purse.add(ColonySystems.ResourceType.CRYSTAL, crystal);
        SocietySystems.TradeOffer offer = caravan.offers.get(offerIndex);
        SocietySystems.TradeReceipt receipt = caravan.buyFromCaravan(offer.id, requestedQuantity,
                purse, ColonySystems.ResourceType.CRYSTAL);
        if (receipt.accepted) {
            crystal = purse.amount(ColonySystems.ResourceType.CRYSTAL);
            addResource(offer.resource, requestedQuantity);
            syncStanding(caravan.factionId);
        }
        return receipt;
    }

    /**
     * Fixed price of 5 food; refuses without changing anything when the faction is unknown or
     * stores hold fewer than 5.
     */
    public synchronized boolean offerAid(String factionId) {
        SocietySystems.Faction faction = societyFaction(factionId);
        if (faction == null || food < 5) return false;
        food -= 5;
        SocietySystems.Diplomacy.offerAid(faction, 5);
        syncStanding(factionId);
        return true;
    }

    /**
     * When parent A has no partner, a partnership with B is formed first, and its refusal ends the
     * call. When A already has a partner, the registry's beginPregnancy alone decides. The due day
     * is six days after today.
     */
    public synchronized SocietySystems.FamilyResult planChild(String parentAId, String parentBId) {
        SocietySystems.FamilyRegistry registry = society.families;
        SocietySystems.Person parentA = registry.person(parentAId);
        SocietySystems.Person parentB = registry.person(parentBId);
        if (parentA == null || parentB == null) return new SocietySystems.FamilyResult(false,
                "people unavailable", null);
        if (parentA.partnerId == null && !registry.formPartnership(parentAId, parentBId).accepted) {
            return new SocietySystems.FamilyResult(false, "partnership unavailable", null);
        }
        return registry.beginPregnancy(parentAId, parentBId, day + 6);
    }

    SocietySystems.Faction societyFaction(String factionId) {
        for (SocietySystems.Faction faction : society.factions) {
            if (faction.id.equals(factionId)) return faction;
        }
        return null;
    }

    /**
     * Copies in one direction only, from society reputation onto the faction simulation's
     * standing; nothing happens if either side lacks the id.
     */
    private void syncStanding(String factionId) {
        SocietySystems.Faction simple = societyFaction(factionId);
        FactionSimulation.Faction rich = factionSimulation == null ? null
                : factionSimulation.faction(factionId);
        if (simple != null && rich != null) rich.standing = simple.reputation;
    }

    /**
     * Maps a resource type onto the matching stock counter; other types are ignored.
     */
    private void addResource(ColonySystems.ResourceType type, int quantity) {
        if (type == ColonySystems.ResourceType.WOOD) wood += quantity;
        else if (type == ColonySystems.ResourceType.STONE) stone += quantity;
        else if (type == ColonySystems.ResourceType.FOOD) food += quantity;
        else if (type == ColonySystems.ResourceType.COMPONENT) components += quantity;
        else if (type == ColonySystems.ResourceType.CRYSTAL) crystal += quantity;
    }

    /**
     * best starts at -100, so with no known factions the snapshot reports -100. Friendly and
     * hostile counts come from each faction's relation; other relations are only counted in known.
     */
    public synchronized ChronicleDirector.Snapshot chronicleSnapshot() {
        int living = 0;
        int friendly = 0;
        int hostile = 0;
        int best = -100;
        for (Colonist colonist : colonists) if (colonist.alive()) living++;
        int known = 0;
        if (factionSimulation != null) {
            for (FactionSimulation.Faction faction : factionSimulation.factions) {
                known++;
                best = Math.max(best, faction.standing);
                if (faction.relation() == FactionSimulation.Relation.FRIENDLY) friendly++;
                else if (faction.relation() == FactionSimulation.Relation.HOSTILE) hostile++;
            }
        }
        return new ChronicleDirector.Snapshot(worldSeed, day, wood, stone, food, crystal,
                components, colonists.size(), living, known, friendly, hostile, best,
                chronicleThreat, chronicleTension);
    }

    /** Runs the Chronicle layer deterministically and schedules the next run. */
    public synchronized ChronicleDirector.Outcome runChronicle() {
        ChronicleDirector.Outcome outcome = chronicleDirector.select(chronicleSnapshot(), chronicleHistory);
        applyChronicleConsequence(outcome.consequence);
        String narrative = chronicleDirector.offlineNarrative(outcome);
        chronicleHistory.add(new ChronicleHistory.Entry(day, outcome.incident.id,
                outcome.selectionSeed, chronicleTension, outcome.incident.headline,
                narrative, "quiet", "LOCAL"));
        // The next run comes 2 to 4 days later: day + 2 + (mixed seed mod 3); for example, on day
        // 5 with a remainder of 1 the next run is day 8.
        chronicleNextDay = day + 2 + (int) Long.remainderUnsigned(ChronicleDirector.mix(
                outcome.selectionSeed), 3);
        say(narrative);
        return outcome;
    }

    /** Replaces narration by exact selection seed. */
    public synchronized boolean acceptChronicleNarrative(long selectionSeed, String headline,
            String narrative, String tone) {
        // Matches by selection seed alone; the boolean comes straight from the history, false when
        // no entry matches.
        return chronicleHistory.replaceNarrative(selectionSeed, headline, narrative,
                tone, "GROK");
    }

    /** Replaces narration for the given day, incident and selection seed. */
    public synchronized boolean acceptChronicleNarrative(int day, String incidentId,
            long selectionSeed, String headline, String narrative, String tone) {
        // Stricter match that also requires the day and incident id to agree with the stored
        // entry.
        return chronicleHistory.replaceNarrative(day, incidentId, selectionSeed, headline,
                narrative, tone, "GROK");
    }

    public synchronized ChronicleHistory.Entry latestChronicle() {
        return chronicleHistory.last();
    }

    /** Reproduces the deterministic offline narrative for the given outcome. */
    public synchronized String offlineChronicleNarrative(ChronicleDirector.Outcome outcome) {
        return chronicleDirector.offlineNarrative(outcome);
    }

    /**
     * Resource deltas are floored at zero, threat and tension are clamped to 0 to 100, and the
     * mood change reaches only living colonists, each kept within 0 to 100.
     */
    private void applyChronicleConsequence(ChronicleDirector.Consequence consequence) {
        wood = Math.max(0, wood + consequence.woodDelta);
        stone = Math.max(0, stone + consequence.stoneDelta);
        food = Math.max(0, food + consequence.foodDelta);
        crystal = Math.max(0, crystal + consequence.crystalDelta);
        components = Math.max(0, components + consequence.componentDelta);
        chronicleThreat = ChronicleDirector.clamp(chronicleThreat + consequence.threatDelta, 0, 100);
        chronicleTension = ChronicleDirector.clamp(chronicleTension + consequence.tensionDelta, 0, 100);
        for (Colonist colonist : colonists) if (colonist.alive()) {
            colonist.mood = Math.max(0f, Math.min(100f, colonist.mood + consequence.moodDelta));
        }
    }

    /**
     * Runs once per dawn, after the day counter has advanced. Births create an infant colonist at
     * the centre of the grid. Ages are then copied from the registry onto the matching colonists,
     * and each non-adult gets 12 points of care from a chosen caregiver.
     */
    private void advanceSocietyDay() {
        for (SocietySystems.FamilyEvent event : society.families.advanceDay(day)) {
            if (event.type == SocietySystems.FamilyEvent.Type.BIRTH) {
                SocietySystems.Person child = society.families.person(event.subjectId);
                addDependent(child.id, child.name, SocietySystems.AgeStage.INFANT, 0, WIDTH / 2f + 0.5f,
                        HEIGHT / 2f + 0.5f);
                say(child.name + " welcomed safely into the haven");
            }
        }
        for (SocietySystems.Person person : society.families.people) {
            Colonist colonist = colonist(person.id);
            if (colonist != null) { colonist.ageStage = person.stage; colonist.ageDays = person.ageDays; }
            if (person.stage != SocietySystems.AgeStage.ADULT) {
                SocietySystems.CareAssignment care = SocietySystems.Caregiving
                        .chooseCaregiver(society.families, person.id);
                if (care != null) {
                    SocietySystems.Caregiving.provideCare(society.families, care, 12f);
                }
            }
        }
        // Caravans whose departure day has passed are dropped; a caravan departing today stays
        // until the next dawn.
        for (Iterator<SocietySystems.Caravan> it = society.caravans.iterator(); it.hasNext();) {
            SocietySystems.Caravan caravan = it.next();
            if (caravan.departureDay < day) it.remove();
        }
        // Every fourth day starting at day 2 a caravan arrives, with factions taken in turn: day 2
        // picks index 0, day 6 picks 1, day 10 picks 2, each mod the faction count. Hostile
        // factions send none, and the seed worldSeed ^ day keeps each caravan reproducible.
        if (day % 4 == 2 && !society.factions.isEmpty()) {
            SocietySystems.Faction faction = society.factions.get(Math.floorMod(day / 4,
                    society.factions.size()));
            if (faction.relation() != SocietySystems.RelationState.HOSTILE) {
                society.caravans.add(SocietySystems.Caravan.create(
                        "skiff-" + faction.id + "-" + day, faction, worldSeed ^ day, day));
            }
        }
    }
    /**
     * Night wraps past midnight, from 0.68 to 0.08, which is 40% of each day.
     */
    public synchronized boolean isNight() { return timeOfDay >= 0.68f || timeOfDay < 0.08f; }
    /**
     * Changes only the active tool and the hint text; command reads the tool on each tap.
     */
    public synchronized void setTool(Tool value) {
        tool = value;
        say(value == Tool.GATHER ? "Gather: tap trees, rocks, berries or star crystal"
                : value == Tool.WALL ? "Wall: tap grass (cost 4 wood, 2 stone)"
                : value == Tool.BEACON ? "Haven Beacon: place on grass (30 wood, 20 stone, 12 crystal)"
                : "Inspect colony");
    }

    /**
     * GATHER hands the tile to the nearest free adult. WALL spends 4 wood and 2 stone and sets the
     * wall at once, with no build work. BEACON spends 30 wood, 20 stone and 12 crystal, starts a
     * 25-second countdown and spawns 7 raiders. INSPECT does nothing here.
     */
    public synchronized void command(int tx, int ty) {
        if (result != Result.PLAYING || !inside(tx,ty)) return;
        if (tool == Tool.GATHER) {
            if (!isResource(tiles[tx][ty])) { say("Choose a tree, rock, berry bush or blue crystal"); return; }
            Colonist worker = nearestIdle(tx+.5f, ty+.5f);
            if (worker == null) { say("No healthy colonist available"); return; }
            clearJob(worker); assign(worker,tx,ty,ColonySystems.WorkType.GATHER,-1L);
            say(worker.name + " assigned to gather");
        } else if (tool == Tool.WALL) {
            if (tiles[tx][ty] != Tile.GRASS || walls[tx][ty]) { say("Walls need open grass"); return; }
            if (wood < 4 || stone < 2) { say("Need 4 wood + 2 stone"); return; }
            wood -= 4; stone -= 2; walls[tx][ty] = true; say("Barrier built"); emit(Event.BUILT);
        } else if (tool == Tool.BEACON) {
            if (beaconCharge >= 0f) { say("The Haven Beacon is already active"); return; }
            if (tiles[tx][ty] != Tile.GRASS || walls[tx][ty]) { say("Beacon needs open grass"); return; }
            if (wood < 30 || stone < 20 || crystal < 12) {
                say("Beacon needs 30 wood, 20 stone, 12 crystal"); return;
            }
            wood -= 30; stone -= 20; crystal -= 12; beaconCharge = 25f;
            say("Beacon ignited! Defend it for 25 seconds"); spawnRaid(7);
            emit(Event.BUILT); emit(Event.RAID);
        }
    }
    /**
     * Lets the host preview whether a GATHER tap would be accepted.
     */
    public synchronized boolean canGather(int x, int y) { return inside(x, y) && isResource(tiles[x][y]); }
    /**
     * Resolves a list index to an id; an out-of-range index returns false before any lookup.
     */
    public synchronized boolean setDrafted(int i, boolean drafted) {
        return i >= 0 && i < colonists.size() && setDrafted(colonists.get(i).id, drafted);
    }

    /**
     * Accepts "move" or "attack" in any letter case; the attack form needs an enemy close to the
     * tapped tile.
     */
    public synchronized boolean commandColonist(int i, String type, int x, int y) {
        if (i < 0 || i >= colonists.size()) return false;
        Colonist colonist = colonists.get(i);
        if ("move".equalsIgnoreCase(type)) return orderMove(colonist.id, x, y);
        if ("attack".equalsIgnoreCase(type)) return orderAttack(colonist.id, x, y);
        return false;
    }

    /**
     * The index picks from a fixed subset: 0 construct, 1 gather, 2 craft, 3 emergency. Haul
     * cannot be set through this method, and setPriority clamps the value to 0 to 4.
     */
    public synchronized boolean setWorkPriority(int i, int typeIndex, int priority) {
        if (i < 0 || i >= colonists.size()) return false;
        ColonySystems.WorkType[] types = new ColonySystems.WorkType[] {
            ColonySystems.WorkType.CONSTRUCT, ColonySystems.WorkType.GATHER,
            ColonySystems.WorkType.CRAFT, ColonySystems.WorkType.EMERGENCY
        };
        if (typeIndex < 0 || typeIndex >= types.length) return false;
        colonists.get(i).setPriority(types[typeIndex], priority);
        return true;
    }

    /**
     * Drafting clears the current job in both directions. Un-drafting also drops any standing
     * order, while drafting keeps the existing order field. Non-adults and the dead cannot be
     * drafted.
     */
    public synchronized boolean setDrafted(String id, boolean drafted) {
        Colonist c = colonist(id);
        if (c == null || !c.alive() || (drafted && c.noncombatant())) return false;
        c.drafted = drafted; clearJob(c);
        if (!drafted) c.order = ColonySystems.OrderType.NONE;
        return true;
    }

    /**
     * Only drafted colonists accept orders, and the target must be walkable; the move is stored as
     * a job with no work type.
     */
    public synchronized boolean orderMove(String id, int x, int y) {
        Colonist c = colonist(id);
        if (c == null || !c.drafted || blocked(x, y)) return false;
        c.order = ColonySystems.OrderType.MOVE; c.attackTargetId = -1L;
        assign(c, x, y, null, -1L);
        return true;
    }

    /**
     * The colonist heads for the enemy's tile at the time of the order; updateDrafted then keeps
     * chasing the enemy's current position.
     */
    public synchronized boolean orderAttack(String id, long enemyId) {
        Colonist c = colonist(id);
        Enemy e = enemy(enemyId);
        if (c == null || e == null || !c.drafted) return false;
        c.order = ColonySystems.OrderType.ATTACK; c.attackTargetId = enemyId;
        assign(c, (int) e.x, (int) e.y, null, -1L);
        return true;
    }

    /**
     * Looks for the closest enemy within 1.2 tiles of the tapped tile's centre; returns false when
     * there is none.
     */
    public synchronized boolean orderAttack(String id, int x, int y) {
        Enemy target = nearestEnemy(x + 0.5f, y + 0.5f, 1.2f);
        return target != null && orderAttack(id, target.id);
    }

    public synchronized boolean orderMove(int i, int x, int y) {
        return i >= 0 && i < colonists.size() && orderMove(colonists.get(i).id, x, y);
    }

    /**
     * Costs and work time by type: wall 4 wood, 2 stone, 3 work; door 5 wood, 1 stone, 4 work; bed
     * 8 wood, 5 work; fabricator 12 wood, 6 stone, 2 crystal, 8 work. Resources are paid on
     * designation, and blueprints stay listed after completion, so a tile takes only one.
     */
    public synchronized ColonySystems.Blueprint placeBlueprint(ColonySystems.StructureType type, int x, int y) {
        if (type == null || !inside(x, y) || tiles[x][y] != Tile.GRASS
                || walls[x][y] || blueprintAt(x, y) != null) return null;
        int wood = type == ColonySystems.StructureType.WALL ? 4
                : type == ColonySystems.StructureType.DOOR ? 5
                : type == ColonySystems.StructureType.BED ? 8 : 12;
        int stone = type == ColonySystems.StructureType.WALL ? 2
                : type == ColonySystems.StructureType.DOOR ? 1
                : type == ColonySystems.StructureType.FABRICATOR ? 6 : 0;
        int crystal = type == ColonySystems.StructureType.FABRICATOR ? 2 : 0;
        if (this.wood < wood || this.stone < stone || this.crystal < crystal) return null;
        this.wood -= wood; this.stone -= stone; this.crystal -= crystal;
        float work = type == ColonySystems.StructureType.WALL ? 3f
                : type == ColonySystems.StructureType.DOOR ? 4f
                : type == ColonySystems.StructureType.BED ? 5f : 8f;
        ColonySystems.Blueprint blueprint = new ColonySystems.Blueprint(newId(), type, x, y, work);
        blueprints.add(blueprint);
        say(type + " blueprint designated"); return blueprint;
    }

    /**
     * "storage" creates a 2 by 2 zone that accepts every resource; the other names map onto
     * structure types, and an unknown name returns false.
     */
    public synchronized boolean placeBlueprint(String kind, int x, int y) {
        if ("storage".equalsIgnoreCase(kind)) {
            return addStockpile(x, y, 2, 2, EnumSet.allOf(ColonySystems.ResourceType.class)) != null;
        }
        ColonySystems.StructureType type;
        if ("barrier".equalsIgnoreCase(kind)) type = ColonySystems.StructureType.WALL;
        else if ("door".equalsIgnoreCase(kind)) type = ColonySystems.StructureType.DOOR;
        else if ("bed".equalsIgnoreCase(kind)) type = ColonySystems.StructureType.BED;
        else if ("workbench".equalsIgnoreCase(kind)) type = ColonySystems.StructureType.FABRICATOR;
        else return false;
        return placeBlueprint(type, x, y) != null;
    }

    /**
     * The zone must fit entirely inside the grid with positive size; the accepted set is passed
     * through as given.
     */
    public synchronized ColonySystems.StockpileZone addStockpile(int x, int y, int width, int height,
            EnumSet<ColonySystems.ResourceType> accepted) {
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > WIDTH || y + height > HEIGHT) return null;
        ColonySystems.StockpileZone zone = new ColonySystems.StockpileZone(newId(), x, y, width, height, accepted);
        stockpiles.add(zone); return zone;
    }

    /**
     * Non-positive quantities and null types are refused; the pile starts unstored and unreserved.
     */
    public synchronized ColonySystems.ResourcePile addResourcePile(ColonySystems.ResourceType type, int quantity,
            float x, float y) {
        if (type == null || quantity <= 0) return null;
        ColonySystems.ResourcePile pile = new ColonySystems.ResourcePile(newId(), type, quantity, x, y);
        resourcePiles.add(pile); return pile;
    }

    /**
     * Production needs an existing, completed fabricator; the job joins the end of the queue that
     * nextProduction scans.
     */
    public synchronized ColonySystems.ProductionJob queueProduction(long benchId, ColonySystems.Recipe recipe, int quantity) {
        ColonySystems.Blueprint bench = blueprint(benchId);
        if (bench == null || !bench.complete || bench.type != ColonySystems.StructureType.FABRICATOR
                || recipe == null || quantity <= 0) return null;
        ColonySystems.ProductionJob job = new ColonySystems.ProductionJob(newId(), benchId, recipe, quantity);
        productionJobs.add(job); return job;
    }

    /**
     * The recipe name is matched in upper case with US locale rules; a null or unknown name falls
     * into the catch and returns false. Only the first completed fabricator in list order gets the
     * job.
     */
    public synchronized boolean queueFirstFabricator(String recipeName, int quantity) {
        ColonySystems.Recipe recipe;
        try { recipe = ColonySystems.Recipe.valueOf(recipeName.toUpperCase(Locale.US)); }
        catch (Exception e) { return false; }
        for (ColonySystems.Blueprint b : blueprints) if (b.complete
                && b.type == ColonySystems.StructureType.FABRICATOR)
            return queueProduction(b.id, recipe, quantity) != null;
        return false;
    }

    /**
     * Builds new Bed views of completed bed blueprints on every call.
     */
    public synchronized List<ColonySystems.Bed> beds() {
        List<ColonySystems.Bed> result = new ArrayList<>();
        for (ColonySystems.Blueprint blueprint : blueprints) if (blueprint.complete
                && blueprint.type == ColonySystems.StructureType.BED)
            result.add(new ColonySystems.Bed(blueprint.id, blueprint.x, blueprint.y));
        return result;
    }

    /**
     * Flood fill over open tiles, bounded by walls and completed doors. Reaching the map edge
     * marks the area as not enclosed.
     */
    public synchronized ColonySystems.RoomStats roomAt(int startX, int startY) {
        // A walled or off-grid start gives an empty, unenclosed room with score 0.
        if (!inside(startX, startY) || walls[startX][startY]) return new ColonySystems.RoomStats(false, 0, 0, 0f);
        boolean[][] seen = new boolean[WIDTH][HEIGHT];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] { startX, startY }); seen[startX][startY] = true;
        int open = 0, beds = 0; boolean enclosed = true;
        // Breadth-first fill; the open-count bound stops the loop once every grid cell could have
        // been visited.
        while (!queue.isEmpty() && open <= WIDTH * HEIGHT) {
            int[] p = queue.remove(); open++;
            // Only completed beds count, because blueprintTypeAt requires complete.
            if (blueprintTypeAt(p[0], p[1], ColonySystems.StructureType.BED)) beds++;
            for (int[] d : new int[][] { {1,0}, {-1,0}, {0,1}, {0,-1} }) {
                int nx = p[0] + d[0], ny = p[1] + d[1];
                if (!inside(nx, ny)) { enclosed = false; continue; }
                // Completed doors stop the fill like walls do; an unfinished door blueprint is
                // passed through as open ground.
                if (walls[nx][ny] || blueprintTypeAt(nx, ny, ColonySystems.StructureType.DOOR)
                    || seen[nx][ny]) continue;
                seen[nx][ny] = true; queue.add(new int[] { nx, ny });
            }
        }
        // Base 35, plus 18 per bed, minus 0.5 for each open tile beyond 20, capped at 100; two
        // beds in 30 tiles gives 35 + 36 - 5 = 66.
        float score = Math.min(100f, 35f + beds * 18f - Math.max(0, open - 20) * 0.5f);
        return new ColonySystems.RoomStats(enclosed, open, beds, score);
    }

    public synchronized void update(float dt) {
        if (paused || result != Result.PLAYING) return;
        // Clamping before the speed multiplier limits a long frame; a 0.25-second frame at speed 2
        // advances 0.2 seconds.
        dt = Math.min(dt, 0.1f) * speed;
        float oldTime = timeOfDay;
        timeOfDay += dt / DAY_SECONDS;
        // Dawn rollover: the faction simulation advances before the society day, and the chronicle
        // runs only on or after its scheduled day.
        if (timeOfDay >= 1f) {
            timeOfDay -= 1f; day++; raidSpawned = false;
            if (factionSimulation != null) factionSimulation.advanceToDay(day);
            advanceSocietyDay();
            if (day >= chronicleNextDay) runChronicle();
            else say("Dawn of day " + day);
        }
        // Fires only when this tick crosses 0.68, so the raid comes once per day even after a
        // pause; raid size grows as day + 2.
        if (!raidSpawned && timeOfDay >= 0.68f && oldTime < 0.68f) {
            raidSpawned = true; spawnRaid(day + 2); say("Nightfall raid! Colonists fight automatically");
            emit(Event.RAID);
        }
        // A colonist is in resonance when some living partner within 3.25 tiles also has any job,
        // not necessarily the same one, or when both have an enemy within 1.55 tiles. The flag
        // feeds bond charging during work and combat.
        boolean[] inResonance = new boolean[colonists.size()];
        for (int i = 0; i < colonists.size(); i++) for (int j = i + 1; j < colonists.size(); j++) {
            Colonist first = colonists.get(i), second = colonists.get(j);
            if (!first.alive() || !second.alive()
                    || dist2(first.x, first.y, second.x, second.y) > BOND_NEARBY_RANGE2) continue;
            boolean sameTask = first.tx >= 0 && second.tx >= 0;
            boolean sharedDanger = nearestEnemy(first.x, first.y, 1.55f) != null
                    && nearestEnemy(second.x, second.y, 1.55f) != null;
            if (sameTask || sharedDanger) { inResonance[i] = inResonance[j] = true; }
        }
        // All colonists act before enemies in the same tick, so damage dealt here can kill an
        // enemy that updateEnemies then removes.
        for (int i = 0; i < colonists.size(); i++) updateColonist(colonists.get(i), dt, inResonance[i]);
        updateEnemies(dt);
        if (bondActiveSeconds > 0f) bondActiveSeconds = Math.max(0f, bondActiveSeconds - dt);
        // The beacon counts down only while lit; reaching zero wins the game.
        if (beaconCharge >= 0f && (beaconCharge -= dt) <= 0f) {
            result = Result.WON; say("STARFALL HAVEN ENDURES — beacon rescue achieved!");
        }
        boolean living = false;
        for (Colonist colonist : colonists) living |= colonist.alive();
        // The loss check runs after the win check, so a beacon finishing on the tick the last
        // colonist falls still ends as LOST.
        if (!living) { result = Result.LOST; say("The haven has fallen. Tap RESTART."); }
        if (messageTime > 0) messageTime -= dt;
    }

    private void updateColonist(Colonist c, float dt, boolean inTeam) {
        // Dead colonists drop their job so any hauling reservation is released.
        if (!c.alive()) { clearJob(c); return; }
        // Hunger falls 0.28 per second, so a full 100 takes about 257 seconds to fall below 28,
        // the point where a meal from stores adds 38.
        c.hunger = Math.max(0, c.hunger - 0.28f * dt);
        // Resting restores 0.75 per second here; awake colonists tire twice as fast at night as by
        // day.
        float fatigue = c.resting ? -0.75f : (isNight() ? 0.24f : 0.12f);
        c.energy = Math.max(0, c.energy - fatigue * dt);
        if (c.hunger <= 0 || c.energy <= 0) c.health -= 2.2f * dt;
        updateHealthAndMood(c, dt);
        if (c.hunger < 28 && food > 0) {
            food--;
            c.hunger = Math.min(100, c.hunger + 38f);
            addThought(c, "Shared stores", 4f, 18f);
            say(c.name + " ate from stores");
        }
        // Non-adults never hold jobs or orders; they rest and regain 0.45 energy per second on top
        // of the rest term above.
        if (c.noncombatant()) {
            c.drafted = false; c.order = ColonySystems.OrderType.NONE; clearJob(c);
            c.resting = true; c.energy = Math.min(100, c.energy + dt * .45f); return;
        }
        if (c.drafted) { c.resting = false; updateDrafted(c, dt, inTeam); return; }
        // Undrafted adults fight automatically within 1.55 tiles: 13 damage per second scaled by 1
        // + 0.035 per combat level and by the bond; at combat level 1 a 42-health enemy lasts
        // about 3.1 seconds.
        Enemy nearby = nearestEnemy(c.x, c.y, 1.55f);
        if (nearby != null) {
            nearby.health -= 13f * dt * (1f + c.skill(ColonySystems.Skill.COMBAT) * 0.035f)
                    * teamCombatMultiplier();
            if (inTeam) chargeBond(dt * 4.5f);
            return;
        }
        // Below 22 energy, or while still resting, the colonist stays in updateRest until it is
        // satisfied.
        if (c.energy < 22f || c.resting) { updateRest(c, dt); return; }
        if (c.tx >= 0) moveOrWork(c, dt, inTeam);
        else autoAssign(c);
    }

    /**
     * Injuries heal only while resting with hunger above 25, faster with medic skill, and are
     * removed once their severity reaches zero. Total bleed drains 3% of its per-second value in
     * health each second.
     */
    private void updateHealthAndMood(Colonist c, float dt) {
        float bleed = 0f;
        for (Iterator<ColonySystems.Injury> it = c.injuries.iterator(); it.hasNext();) {
            ColonySystems.Injury injury = it.next(); bleed += injury.bleedPerSecond;
            if (c.resting && c.hunger > 25f) {
                injury.severity -= (0.22f + c.skill(ColonySystems.Skill.MEDIC) * 0.025f) * dt;
                injury.bleedPerSecond = Math.max(0, injury.bleedPerSecond - 0.02f * dt);
            }
            if (injury.severity <= 0) it.remove();
        }
        c.health = Math.max(0, c.health - bleed * dt * 0.03f);
        for (Iterator<ColonySystems.Thought> it = c.thoughts.iterator(); it.hasNext();) {
            ColonySystems.Thought thought = it.next();
            thought.secondsLeft -= dt;
            if (thought.secondsLeft <= 0) it.remove();
        }
        float thoughtEffect = 0f;
        for (ColonySystems.Thought thought : c.thoughts) thoughtEffect += thought.moodEffect;
        c.safety = enemies.isEmpty() ? 75f : 35f;
        c.comfort = c.resting ? 72f : 48f;
        // Example: full hunger and energy, awake and unthreatened gives a target of 20 + 28 + 25 +
        // 5.76 + 7.5 = 86.26, and mood moves toward it by up to 8 per second.
        float target = 20f + c.hunger * 0.28f + c.energy * 0.25f + c.comfort * 0.12f
                + c.safety * 0.10f + thoughtEffect;
        if (c.traits.contains(ColonySystems.Trait.IRON_WILL)) target += 7f;
        c.mood = approach(c.mood, Math.max(0, Math.min(100, target)), dt * 8f);
        // ensureThought keeps these three conditions as one refreshed 3-second thought each
        // instead of stacking copies.
        if (c.hunger < 15f) ensureThought(c, "Gnawing hunger", -14f, 3f);
        if (c.energy < 12f) ensureThought(c, "Drifting awake", -10f, 3f);
        if (!enemies.isEmpty()) ensureThought(c, "Haven threatened", -8f, 3f);
    }

    /**
     * Without a bed the colonist rests in place at 0.32 energy per second until above 80. With a
     * bed it walks to the nearest completed one and recovers 0.85 per second until above 94, which
     * also ends its job and adds a good mood thought.
     */
    private void updateRest(Colonist c, float dt) {
        ColonySystems.Blueprint sleep = nearestComplete(ColonySystems.StructureType.BED, c.x, c.y);
        if (sleep == null) {
            c.resting = true; c.energy = Math.min(100, c.energy + dt * .32f);
            if (c.energy > 80f) c.resting = false;
            return;
        }
        if (move(c, sleep.x, sleep.y, dt) <= 0.12f) {
            c.resting = true; c.energy = Math.min(100, c.energy + dt * .85f);
            if (c.energy > 94f) {
                c.resting = false; clearJob(c);
                addThought(c, "Rested in a cradle", 7f, 35f);
            }
        }
    }

    /**
     * Attacks hit within 1.55 tiles (2.4025 squared) for 15 damage per second times 1 + 0.04 per
     * combat level and the bond multiplier; otherwise the colonist closes in. A vanished target
     * ends the order.
     */
    private void updateDrafted(Colonist c, float dt, boolean inTeam) {
        if (c.order == ColonySystems.OrderType.ATTACK) {
            Enemy e = enemy(c.attackTargetId);
            if (e == null) { c.order = ColonySystems.OrderType.NONE; clearJob(c); return; }
            if (dist2(c.x, c.y, e.x, e.y) <= 2.4025f) {
                e.health -= 15f * dt * (1f + c.skill(ColonySystems.Skill.COMBAT) * 0.04f)
                        * teamCombatMultiplier();
                if (inTeam) chargeBond(dt * 4.5f);
            }
            else move(c, (int) e.x, (int) e.y, dt);
            return;
        }
        // A move order counts as finished once the colonist is within 0.12 of the tile centre.
        if (c.order == ColonySystems.OrderType.MOVE && move(c, c.tx, c.ty, dt) <= 0.12f) {
            c.order = ColonySystems.OrderType.NONE; clearJob(c);
        }
    }

    /**
     * Work builds only after arrival, at bond multiplier times dt times efficiency times skill
     * factor. Example: gathering at efficiency 1 with gather skill 1 accrues 1.05 per second, so
     * the 2.1 needed takes 2 seconds; crafting needs 5, hauling 0.8, construction its blueprint's
     * work.
     */
    private void moveOrWork(Colonist c, float dt, boolean inTeam) {
        float distance = move(c, c.tx, c.ty, dt);
        if (distance > 0.12f) return;
        c.work += teamWorkMultiplier() * dt * c.efficiency() * skillMultiplier(c);
        if (inTeam) chargeBond(dt * 3f);
        float required = c.assignedWork == ColonySystems.WorkType.CONSTRUCT
                ? construction(c.assignedObjectId).workRequired
                : c.assignedWork == ColonySystems.WorkType.CRAFT ? 5f
                : c.assignedWork == ColonySystems.WorkType.HAUL ? .8f : 2.1f;
        if (c.work < required) return;
        if (c.assignedWork == ColonySystems.WorkType.CONSTRUCT) finishConstruction(c.assignedObjectId);
        else if (c.assignedWork == ColonySystems.WorkType.CRAFT) finishProduction(c.assignedObjectId);
        else if (c.assignedWork == ColonySystems.WorkType.HAUL) finishHaul(c, c.assignedObjectId);
        else harvest(c, c.tx, c.ty);
        clearJob(c);
    }

    /**
     * Each level of the skill matching the job adds 5% to work speed; jobs with no construct,
     * craft or haul type use gather.
     */
    private float skillMultiplier(Colonist c) {
        ColonySystems.Skill skill = c.assignedWork == ColonySystems.WorkType.CONSTRUCT
                ? ColonySystems.Skill.BUILD
                : c.assignedWork == ColonySystems.WorkType.CRAFT ? ColonySystems.Skill.CRAFT
                : c.assignedWork == ColonySystems.WorkType.HAUL ? ColonySystems.Skill.HAUL
                : ColonySystems.Skill.GATHER;
        return 1f + c.skill(skill) * 0.05f;
    }

    /**
     * Candidates are tried in a fixed order: construction, hauling, crafting, then gathering. A
     * priority only needs to be above zero; higher values do not reorder anything.
     */
    private void autoAssign(Colonist c) {
        if (c.priority(ColonySystems.WorkType.CONSTRUCT) > 0) {
            ColonySystems.Blueprint site = nearestIncomplete(c.x, c.y);
            if (site != null) { assign(c, site.x, site.y, ColonySystems.WorkType.CONSTRUCT, site.id); return; }
        }
        if (c.priority(ColonySystems.WorkType.HAUL) > 0) {
            ColonySystems.ResourcePile pile = nearestUnstored(c.x, c.y);
            if (pile != null) {
                // Reserving the pile stops other haulers from choosing it in nearestUnstored.
                // clearJob releases the reservation.
                pile.reservedBy = c.id;
                assign(c, (int) pile.x, (int) pile.y, ColonySystems.WorkType.HAUL, pile.id); return;
            }
        }
        if (c.priority(ColonySystems.WorkType.CRAFT) > 0) {
            ColonySystems.ProductionJob job = nextProduction();
            if (job != null) {
                ColonySystems.Blueprint bench = blueprint(job.benchId);
                assign(c, bench.x, bench.y, ColonySystems.WorkType.CRAFT, job.id); return;
            }
        }
        if (c.priority(ColonySystems.WorkType.GATHER) <= 0) return;
        // Gathering aims for the first stock below its threshold: food under 7, wood under 30,
        // stone under 20, crystal under 12. When all are met, the colonist stays idle.
        Tile desired = food < 7 ? Tile.BERRY : wood < 30 ? Tile.TREE : stone < 20 ? Tile.ROCK
                : crystal < 12 ? Tile.CRYSTAL : null;
        if (desired == null) return;
        int[] destination = nearestTile(c, desired);
        if (destination != null) assign(c, destination[0], destination[1], ColonySystems.WorkType.GATHER, -1L);
    }

    /**
     * Only walls write into the walls layer; doors and other structures block rooms through their
     * completed blueprint instead.
     */
    private void finishConstruction(long id) {
        ColonySystems.Blueprint blueprint = construction(id);
        if (blueprint == null) return;
        blueprint.workDone = blueprint.workRequired; blueprint.complete = true;
        if (blueprint.type == ColonySystems.StructureType.WALL) walls[blueprint.x][blueprint.y] = true;
        say(blueprint.type + " completed"); emit(Event.BUILT);
    }

    /**
     * Each cycle yields 4 food for a nutrient pack or one component for any other recipe; the job
     * leaves the queue when none remain.
     */
    private void finishProduction(long id) {
        ColonySystems.ProductionJob job = production(id);
        if (job == null) return; job.workDone = 0; job.remaining--;
        if (job.recipe == ColonySystems.Recipe.NUTRIENT_PACK) food += 4; else components++;
        if (job.remaining <= 0) productionJobs.remove(job);
        say("Fabrication cycle completed"); emit(Event.BUILT);
    }

    /**
     * Moves the pile into the first free cell of the nearest accepting zone and places the hauler
     * there too; with no accepting zone the pile stays put and its reservation is released.
     */
    private void finishHaul(Colonist c, long pileId) {
        ColonySystems.ResourcePile pile = pile(pileId);
        if (pile == null) return;
        ColonySystems.StockpileZone zone = nearestAccepting(pile.type, pile.x, pile.y);
        if (zone == null) { pile.reservedBy = null; return; }
        int[] place = freeSpot(zone);
        pile.x = place[0] + .5f; pile.y = place[1] + .5f; pile.stored = true; pile.reservedBy = null;
        c.x = pile.x; c.y = pile.y;
        say(c.name + " stored " + pile.type.toString().toLowerCase(Locale.US));
    }

    /**
     * Yields are 7 wood, 6 stone, 8 food or 4 crystal, and the tile becomes grass. A tile that is
     * no longer a resource gives nothing and costs no energy.
     */
    private void harvest(Colonist c, int x, int y) {
        switch (tiles[x][y]) { case TREE: wood += 7; break; case ROCK: stone += 6; break;
            case BERRY: food += 8; break; case CRYSTAL: crystal += 4; break; default: return; }
        tiles[x][y] = Tile.GRASS; c.energy = Math.max(0, c.energy - 5f);
        say(c.name + " delivered resources"); emit(Event.GATHERED);
    }

    /**
     * Dead enemies leave the list here. Each remaining one chases the nearest living adult at 0.92
     * tiles per second, or within 0.72 deals 8 damage per second scaled by the bond, with about a
     * 5% per second chance of an injury.
     */
    private void updateEnemies(float dt) {
        for (Iterator<Enemy> it = enemies.iterator(); it.hasNext();) {
            Enemy e = it.next();
            if (e.health <= 0) { it.remove(); continue; }
            Colonist target = nearestAdult(e.x, e.y); if (target == null) continue;
            float dx = target.x - e.x, dy = target.y - e.y;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d < .72f) {
                target.health -= dt * 8f * teamDamageTakenMultiplier();
                if (random.nextDouble() < dt * .05) target.addInjury("Void lash", 8f, 1.5f);
            }
            else {
                float nx = e.x + dx / d * dt * .92f, ny = e.y + dy / d * dt * .92f;
                // A step into a blocked cell is dropped, so the enemy stays in place that tick.
                if (!blocked((int) nx, (int) ny)) { e.x = nx; e.y = ny; }
            }
        }
    }
    public synchronized boolean activateBond() {
        // The small tolerance accepts a charge that float rounding left just under the cap;
        // activation fails while a bond is already running.
        if (bondCharge + 0.001f < BOND_MAX || bondActiveSeconds > 0f) return false;
        bondCharge = 0f; bondActiveSeconds = BOND_DURATION;
        say("RESONANCE BOND — united work, attack, and shielding!");
        emit(Event.BOND_ACTIVATED);
        return true;
    }
    /**
     * Bond multipliers: work 1.65, damage dealt 1.80, damage taken 0.55; all return 1 when no bond
     * is active.
     */
    public synchronized float teamWorkMultiplier() { return bondActiveSeconds > 0f ? 1.65f : 1f; }
    public synchronized float teamCombatMultiplier() { return bondActiveSeconds > 0f ? 1.80f : 1f; }
    public synchronized float teamDamageTakenMultiplier() { return bondActiveSeconds > 0f ? .55f : 1f; }
    private void chargeBond(float seconds) {
        // Charging pauses while a bond is active, so a new bond cannot build up during one.
        if (bondActiveSeconds <= 0f) bondCharge = Math.min(BOND_MAX, bondCharge + seconds);
    }
    synchronized void setBondForTest(float charge, float activeSeconds) {
        bondCharge = charge; bondActiveSeconds = activeSeconds;
    }
    public synchronized List<Event> drainEvents() {
        // Returns the pending events in arrival order and empties the queue, so each event is
        // handed out once.
        List<Event> drained = new ArrayList<>(events);
        events.clear();
        return drained;
    }
    private void emit(Event event) { events.add(event); }
    // --- helpers ---
    private void assign(Colonist c, int tx, int ty, ColonySystems.WorkType work, long objectId) {
        // Starting a job resets work progress and wakes the colonist; orders pass a null work
        // type.
        c.tx = tx; c.ty = ty; c.work = 0; c.assignedWork = work; c.assignedObjectId = objectId;
        c.resting = false;
    }
    private void clearJob(Colonist c) {
        // Releases a haul reservation only when this colonist holds it, so another hauler's claim
        // is never cleared.
        ColonySystems.ResourcePile pile = c.assignedWork == ColonySystems.WorkType.HAUL ? pile(c.assignedObjectId) : null;
        if (pile != null && c.id.equals(pile.reservedBy)) pile.reservedBy = null;
        c.tx = -1; c.ty = -1; c.work = 0; c.assignedWork = null; c.assignedObjectId = -1L;
    }
    private float move(Colonist c, int tx, int ty, float dt) {
        // Returns the distance to the tile centre measured before stepping. The step is capped at
        // 1.65 tiles per second times efficiency, and a blocked next cell cancels the whole step.
        float dx = tx + .5f - c.x, dy = ty + .5f - c.y, d = (float) Math.sqrt(dx*dx+dy*dy);
        if (d > .12f) {
            float step = Math.min(d, dt * 1.65f * c.efficiency());
            float nx = c.x + dx/d * step, ny = c.y + dy/d * step;
            if (!blocked((int)nx, (int)ny)) { c.x = nx; c.y = ny; }
        }
        return d;
    }
    /**
     * Skips tiles that some colonist already targets, so two gatherers never head for the same
     * tile.
     */
    private int[] nearestTile(Colonist c, Tile type) {
        int bx = -1, by = -1; float best = Float.MAX_VALUE;
        for (int x = 0; x < WIDTH; x++) for (int y = 0; y < HEIGHT; y++)
            if (tiles[x][y] == type && !targeted(x, y)) {
                float d = dist2(c.x, c.y, x+.5f, y+.5f);
                if (d < best) { best = d; bx = x; by = y; }
            }
        return bx < 0 ? null : new int[] { bx, by };
    }
    /**
     * Skips blueprints some colonist already works on, so each site gets one builder.
     */
    private ColonySystems.Blueprint nearestIncomplete(float x,float y) {
        ColonySystems.Blueprint best = null; float score = Float.MAX_VALUE;
        for (ColonySystems.Blueprint b : blueprints) if (!b.complete && !objectAssigned(b.id)) {
            float d = dist2(x,y,b.x+.5f,b.y+.5f); if (d < score) { score = d; best = b; }
        }
        return best;
    }
    /**
     * Only piles with somewhere to go count; reserved or already stored piles are ignored.
     */
    private ColonySystems.ResourcePile nearestUnstored(float x,float y) {
        ColonySystems.ResourcePile best = null; float score = Float.MAX_VALUE;
        for (ColonySystems.ResourcePile p : resourcePiles) if (!p.stored && p.reservedBy == null
            && nearestAccepting(p.type, p.x, p.y) != null) {
            float d = dist2(x,y,p.x,p.y); if (d < score) { score = d; best = p; }
        }
        return best;
    }
    private ColonySystems.ProductionJob nextProduction() {
        // First unclaimed job in queue order, regardless of distance.
        for (ColonySystems.ProductionJob job : productionJobs) if (!objectAssigned(job.id)) return job;
        return null;
    }
    private ColonySystems.Blueprint nearestComplete(ColonySystems.StructureType type,float x,float y) {
        ColonySystems.Blueprint best = null; float score = Float.MAX_VALUE;
        for (ColonySystems.Blueprint b : blueprints) if (b.complete && b.type == type) {
            float d = dist2(x,y,b.x+.5f,b.y+.5f); if (d < score) { score = d; best = b; }
        }
        return best;
    }
    private ColonySystems.StockpileZone nearestAccepting(ColonySystems.ResourceType type,float x,float y) {
        ColonySystems.StockpileZone best = null; float score = Float.MAX_VALUE;
        // Distance is measured to the centre of the zone's corner cell, not its middle.
        for (ColonySystems.StockpileZone z : stockpiles) if (z.accepts(type)) {
            float d = dist2(x,y,z.x+.5f,z.y+.5f); if (d < score) { score = d; best = z; }
        }
        return best;
    }
    private int[] freeSpot(ColonySystems.StockpileZone zone) {
        // Scans row by row for a cell without a stored pile; when the zone is full, the pile goes
        // onto the zone's origin.
        for (int y = zone.y; y < zone.y + zone.height; y++) for (int x = zone.x; x < zone.x + zone.width; x++) {
            boolean occupied = false;
            for (ColonySystems.ResourcePile p : resourcePiles) if (p.stored && (int) p.x == x && (int) p.y == y) occupied = true;
            if (!occupied) return new int[] { x, y };
        }
        return new int[] { zone.x, zone.y };
    }
    public synchronized ColonySystems.Blueprint structureAt(int x, int y) { return blueprintAt(x, y); }
    /**
     * Returns the first blueprint on the tile, complete or not.
     */
    private ColonySystems.Blueprint blueprintAt(int x,int y) {
        for (ColonySystems.Blueprint b : blueprints) if (b.x == x && b.y == y) return b;
        return null;
    }
    private boolean blueprintTypeAt(int x,int y,ColonySystems.StructureType type) {
        ColonySystems.Blueprint b = blueprintAt(x,y); return b != null && b.complete && b.type == type;
    }
    private ColonySystems.Blueprint blueprint(long id) {
        for (ColonySystems.Blueprint b : blueprints) if (b.id == id) return b; return null;
    }
    /**
     * Completed blueprints read as absent, so finishing a site a second time does nothing.
     */
    private ColonySystems.Blueprint construction(long id) {
        ColonySystems.Blueprint b = blueprint(id); return b == null || b.complete ? null : b;
    }
    private ColonySystems.ProductionJob production(long id) {
        for (ColonySystems.ProductionJob j : productionJobs) if (j.id == id) return j; return null;
    }
    private ColonySystems.ResourcePile pile(long id) {
        for (ColonySystems.ResourcePile p : resourcePiles) if (p.id == id) return p; return null;
    }
    private Enemy enemy(long id) {
        for (Enemy e : enemies) if (e.id == id) return e; return null;
    }
    /**
     * Ids share one counter, so matching an assigned id against any list needs no type check.
     */
    private boolean objectAssigned(long id) {
        for (Colonist c : colonists) if (c.assignedObjectId == id) return true; return false;
    }
    /**
     * True when any colonist, alive or not, has this tile as its job target.
     */
    private boolean targeted(int x,int y){for(Colonist c:colonists) if(c.tx==x&&c.ty==y)return true;return false;}
    private void spawnRaid(int count) {
        for (int i = 0; i < count; i++) {
            // Side 0 is the left column (x 1), 1 the right (x 38), 2 the top row (y 1), 3 the
            // bottom (y 26); the free coordinate is drawn from 1 to 38 or 1 to 26.
            int edge = random.nextInt(4);
            float x = edge == 0 ? 1f : edge == 1 ? WIDTH - 2f : random.nextInt(WIDTH-2)+1;
            float y = edge == 2 ? 1f : edge == 3 ? HEIGHT - 2f : random.nextInt(HEIGHT-2)+1;
            enemies.add(new Enemy(newId(), x + .5f, y + .5f));
        }
    }
    private Colonist nearestIdle(float x,float y) {
        Colonist best=null;float score=Float.MAX_VALUE;
        // Busy colonists get a penalty of 50 in squared distance, about 7.1 tiles, so an idle
        // colonist is preferred unless the busy one is much closer.
        for(Colonist c:colonists)if(c.alive()&&c.adult()&&!c.drafted){float d=dist2(c.x,c.y,x,y)+(c.tx>=0?50:0);if(d<score){score=d;best=c;}}
        return best;
    }
    /**
     * Nearest living colonist of any age, by squared distance.
     */
    private Colonist nearestLiving(float x,float y){Colonist b=null;float s=Float.MAX_VALUE;for(Colonist c:colonists)if(c.alive()){float d=dist2(x,y,c.x,c.y);if(d<s){s=d;b=c;}}return b;}
    /**
     * Enemies target only living adults, so dependents are never chased.
     */
    private Colonist nearestAdult(float x,float y){Colonist b=null;float s=Float.MAX_VALUE;for(Colonist c:colonists)if(c.alive()&&c.adult()){float d=dist2(x,y,c.x,c.y);if(d<s){s=d;b=c;}}return b;}
    /**
     * Strict comparison against the squared range; an enemy exactly at the range edge is not
     * found.
     */
    private Enemy nearestEnemy(float x,float y,float range){Enemy b=null;float s=range*range;for(Enemy e:enemies){float d=dist2(x,y,e.x,e.y);if(d<s){s=d;b=e;}}return b;}
    private boolean blocked(int x,int y){return !inside(x,y)||tiles[x][y]==Tile.WATER||walls[x][y];}
    private boolean isResource(Tile tile){return tile==Tile.TREE||tile==Tile.ROCK||tile==Tile.BERRY||tile==Tile.CRYSTAL;}
    /**
     * Moves a toward b by at most step without overshooting.
     */
    private static float approach(float a,float b,float step){return a<b?Math.min(b,a+step):Math.max(b,a-step);}
    private void addThought(Colonist c,String label,float mood,float seconds){c.thoughts.add(new ColonySystems.Thought(label,mood,seconds));}
    /**
     * An existing thought with the same label has only its timer refreshed; its mood value stays
     * as first set.
     */
    private void ensureThought(Colonist c,String label,float mood,float seconds){for(ColonySystems.Thought t:c.thoughts)if(t.label.equals(label)){t.secondsLeft=seconds;return;}addThought(c,label,mood,seconds);}
    /**
     * Each call replaces the message and restarts its 5-second freshness timer.
     */
    private void say(String value){message=value;messageTime=5f;}
    private static float dist2(float ax,float ay,float bx,float by){float dx=ax-bx,dy=ay-by;return dx*dx+dy*dy;}
    private boolean inside(int x,int y){return x>=0&&y>=0&&x<WIDTH&&y<HEIGHT;}

    /** Small dependency-free deterministic xorshift RNG. */
    static final class Rng {
        /**
         * A zero seed is replaced by a fixed nonzero state, because xorshift state zero would stay
         * zero forever.
         */
        long state; Rng(long seed){state=seed==0?0x9E3779B97F4A7C15L:seed;}
        /**
         * Applies the xorshift 13, 7, 17 shift triple and stores the result as the new state.
         */
        long nextLong(){long x=state;x^=x<<13;x^=x>>>7;x^=x<<17;return state=x;}
        /**
         * Unsigned remainder keeps the result in [0, bound) even when the raw long is negative.
         */
        int nextInt(int bound){return (int)Long.remainderUnsigned(nextLong(),bound);}
        /**
         * Uses the top 53 bits scaled by 2^-53, giving a value in [0, 1).
         */
        double nextDouble(){return (nextLong()>>>11)*0x1.0p-53;}
    }

    public enum Tile { GRASS, WATER, TREE, ROCK, BERRY, CRYSTAL }
    public enum Tool { INSPECT, GATHER, WALL, BEACON }
    public enum Result { PLAYING, WON, LOST }
    public enum Event { GATHERED, BUILT, RAID, BOND_ACTIVATED }

    /**
     * Raiders start with 42 health; colonists and updateEnemies change the public position and
     * health directly.
     */
    public static final class Enemy {
        public final long id;
        public float x,y,health=42f;
        Enemy(long id,float x,float y){this.id=id;this.x=x;this.y=y;}
        Enemy(float x,float y){this(0L,x,y);}
    }

    public static final class Colonist {
        public final String id,name;
        public float x,y,health=100f,hunger=100f,energy=100f,mood=72f,comfort=50f,safety=70f;
        public SocietySystems.AgeStage ageStage = SocietySystems.AgeStage.ADULT;
        /**
         * The default age lies above the 6480-day adult threshold checked in adult().
         */
        public int ageDays = 8640;
        public boolean drafted,resting;
        public ColonySystems.OrderType order=ColonySystems.OrderType.NONE;
        public long attackTargetId=-1L;
        public final EnumSet<ColonySystems.Trait> traits=EnumSet.noneOf(ColonySystems.Trait.class);
        public final EnumMap<ColonySystems.Skill,Integer> skills=new EnumMap<>(ColonySystems.Skill.class);
        public final EnumMap<ColonySystems.WorkType,Integer> workPriorities=new EnumMap<>(ColonySystems.WorkType.class);
        public final List<ColonySystems.Thought> thoughts=new ArrayList<>();
        public final List<ColonySystems.Injury> injuries=new ArrayList<>();
        /**
         * A tx of -1 means no job; work is progress toward the current job's requirement.
         */
        int tx=-1,ty=-1; float work; ColonySystems.WorkType assignedWork; long assignedObjectId=-1L;
        Colonist(String id,String name,float x,float y){this.id=id;this.name=name;this.x=x;this.y=y;
            for(ColonySystems.Skill s:ColonySystems.Skill.values())skills.put(s,1);
            // Every work type starts at priority 3 except emergency at 1; every skill starts at
            // level 1.
            for(ColonySystems.WorkType w:ColonySystems.WorkType.values())workPriorities.put(w,w==ColonySystems.WorkType.EMERGENCY?1:3);}
        /**
         * Derives the id from the lower-cased name, so two colonists with the same name get the
         * same id.
         */
        Colonist(String name,float x,float y){this("legacy-"+name.toLowerCase(Locale.US),name,x,y);}
        public boolean alive(){return health>0;}
        public boolean adult(){return ageStage==SocietySystems.AgeStage.ADULT
                && ageDays>=6480;}
        public boolean noncombatant(){return !adult();}
        public boolean hasJob(){return tx>=0;}
        /**
         * True only while standing within 0.12 of the job tile centre, the same radius moveOrWork
         * uses to start working.
         */
        public boolean isWorking(){return tx>=0&&Math.abs(x-(tx+.5f))<=.12f&&Math.abs(y-(ty+.5f))<=.12f;}
        public int targetX(){return tx;}
        public int targetY(){return ty;}
        public int skill(ColonySystems.Skill skill){Integer v=skills.get(skill);return v==null?0:v;}
        public void setSkill(ColonySystems.Skill skill,int value){skills.put(skill,clamp(value,0,10));}
        public int priority(ColonySystems.WorkType type){Integer v=workPriorities.get(type);return v==null?0:v;}
        public void setPriority(ColonySystems.WorkType type,int value){workPriorities.put(type,clamp(value,0,4));}
        /**
         * Total injury severity cuts efficiency by 1/140 per point, floored at 0.25, then energy
         * under 20 applies a further 0.65. Severity 35 with low energy gives 0.75 * 0.65 = 0.4875.
         */
        public float efficiency(){float pain=0f;for(ColonySystems.Injury injury:injuries)pain+=injury.severity;
            return Math.max(.25f,1f-pain/140f)*(energy<20f?.65f:1f);}
        public void addInjury(String label,float severity,float bleed){injuries.add(new ColonySystems.Injury(label,Math.max(0,severity),Math.max(0,bleed)));}
        private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}
    }
}
