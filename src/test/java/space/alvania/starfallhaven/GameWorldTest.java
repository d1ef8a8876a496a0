/*
 * Drives GameWorld through its public calls and fields to check gathering, building, hauling,
 * crafting, eating, raids, the beacon, the chronicle, society actions, drafting and rooms. idle
 * builds a seeded world whose settlers won't gather on their own, early in the day, so results
 * come only from what each test sets up. stepUntil advances the simulation in 0.1 s ticks until a
 * condition holds; several tests also call update directly to watch single ticks.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.EnumSet;

/** The colony simulation's rules, through GameWorld's public calls. */
public class GameWorldTest {
    /** A world whose settlers gather nothing on their own, early in the day. */
    private static GameWorld idle() {
        GameWorld world = new GameWorld(84621L);
        // A gather priority of 0 keeps settlers from picking harvest work on their own.
        for (GameWorld.Colonist c : world.colonists) c.setPriority(ColonySystems.WorkType.GATHER, 0);
        // Early in the day keeps nightfall raids from interfering while tests run.
        world.timeOfDay = .1f;
        return world;
    }

    private static void stepUntil(GameWorld world, java.util.function.BooleanSupplier done) {
        // 3000 ticks of 0.1 s give up to 300 simulated seconds before the assertion fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) world.update(.1f);
        assertTrue(done.getAsBoolean());
    }

    @Test public void gatheringYieldsAndLeavesGrass() {
        GameWorld world = idle();
        world.tiles[22][13] = GameWorld.Tile.TREE;
        // Tile 21,12 holds nothing to gather, so the command only sets a message.
        world.command(21, 12);
        assertEquals("Choose a tree, rock, berry bush or blue crystal", world.message);
        world.command(22, 13);
        stepUntil(world, () -> world.tiles[22][13] == GameWorld.Tile.GRASS);
        assertEquals(19, world.wood);
        assertTrue(world.drainEvents().contains(GameWorld.Event.GATHERED));
    }

    /**
     * Costs are taken at placement: the four blueprints remove 29 wood, 9 stone and 2 crystal in
     * total.
     */
    @Test public void blueprintsCostWhenPlacedAndRefuseBadSites() {
        GameWorld world = idle();
        world.wood = 100; world.stone = 100; world.crystal = 10;
        world.placeBlueprint(ColonySystems.StructureType.WALL, 16, 10);
        world.placeBlueprint(ColonySystems.StructureType.DOOR, 17, 10);
        world.placeBlueprint(ColonySystems.StructureType.BED, 18, 10);
        world.placeBlueprint(ColonySystems.StructureType.FABRICATOR, 19, 10);
        assertEquals(100 - 4 - 5 - 8 - 12, world.wood);
        assertEquals(100 - 2 - 1 - 6, world.stone);
        assertEquals(8, world.crystal);
        // An occupied tile, a rock tile and too little wood each return null, and the refusal
        // leaves wood untouched; an unknown name given as a string returns false.
        assertNull(world.placeBlueprint(ColonySystems.StructureType.WALL, 16, 10));
        world.tiles[20][10] = GameWorld.Tile.ROCK;
        assertNull(world.placeBlueprint(ColonySystems.StructureType.WALL, 20, 10));
        assertFalse(world.placeBlueprint("floor", 21, 10));
        world.wood = 3;
        assertNull(world.placeBlueprint(ColonySystems.StructureType.WALL, 21, 10));
        assertEquals(3, world.wood);
    }

    /**
     * Both must finish before the check; the wall then blocks in the wall grid while the finished
     * door leaves its tile open.
     */
    @Test public void finishedWallsEnterTheGridAndDoorsDoNot() {
        GameWorld world = idle();
        world.placeBlueprint(ColonySystems.StructureType.WALL, 16, 10);
        world.placeBlueprint(ColonySystems.StructureType.DOOR, 17, 10);
        stepUntil(world, () -> world.structureAt(16, 10).complete && world.structureAt(17, 10).complete);
        assertTrue(world.walls[16][10]);
        assertFalse(world.walls[17][10]);
        assertTrue(world.drainEvents().contains(GameWorld.Event.BUILT));
    }

    @Test public void loosePilesAreHauledOnlyToAZoneThatAcceptsThem() {
        GameWorld world = idle();
        // The zone at 39,0 is refused, as is a pile of zero wood.
        assertNull(world.addStockpile(39, 0, 2, 2, EnumSet.allOf(ColonySystems.ResourceType.class)));
        assertNull(world.addResourcePile(ColonySystems.ResourceType.WOOD, 0, 18.5f, 12.5f));
        ColonySystems.ResourcePile pile = world.addResourcePile(ColonySystems.ResourceType.WOOD, 5, 18.5f, 12.5f);
        world.addStockpile(21, 15, 2, 2, EnumSet.of(ColonySystems.ResourceType.STONE));
        // With only a stone zone, 5 seconds pass without the wood pile being reserved or moved.
        for (int i = 0; i < 50; i++) world.update(.1f);
        assertFalse(pile.stored);
        assertNull(pile.reservedBy);
        world.addStockpile(22, 11, 2, 2, EnumSet.of(ColonySystems.ResourceType.WOOD));
        stepUntil(world, () -> pile.stored);
        // The pile ends at 22.5, 11.5, the middle of the new zone's first tile.
        assertEquals(22.5f, pile.x, 0f);
        assertEquals(11.5f, pile.y, 0f);
    }

    /**
     * A reserved pile must be released when its hauler is drafted or sent to gather, and hauled by
     * someone else after its hauler dies.
     */
    @Test public void aHaulCutShortByADraftAGatherOrderOrDeathFreesItsPile() {
        GameWorld world = idle();
        world.tiles[22][13] = GameWorld.Tile.TREE;
        world.addStockpile(22, 11, 2, 2, EnumSet.of(ColonySystems.ResourceType.WOOD));
        ColonySystems.ResourcePile pile = world.addResourcePile(ColonySystems.ResourceType.WOOD, 5, 34.5f, 22.5f);
        world.update(.1f);
        // One tick is enough for a settler to reserve the only pile.
        GameWorld.Colonist first = world.colonist(pile.reservedBy);
        assertTrue(world.setDrafted(first.id, true));
        assertNull(pile.reservedBy);
        world.update(.1f);
        GameWorld.Colonist second = world.colonist(pile.reservedBy);
        // Drafting all but the current hauler, then ordering a gather, must still free the pile.
        for (GameWorld.Colonist c : world.colonists) if (c != second) world.setDrafted(c.id, true);
        world.command(22, 13);
        assertNull(pile.reservedBy);
        world.setDrafted(first.id, false);
        world.update(.1f);
        // Undrafting the first settler, the only one free, makes them the hauler again before they
        // are killed.
        assertEquals(first.id, pile.reservedBy);
        first.health = 0;
        for (GameWorld.Colonist c : world.colonists) world.setDrafted(c.id, false);
        stepUntil(world, () -> pile.stored);
    }

    @Test public void fabricatorsCraftQueuedRecipes() {
        GameWorld world = idle();
        world.crystal = 2;
        // Queuing fails with no fabricator, and a blueprint not yet complete returns null.
        assertFalse(world.queueFirstFabricator("nutrient_pack", 1));
        ColonySystems.Blueprint bench = world.placeBlueprint(ColonySystems.StructureType.FABRICATOR, 23, 16);
        assertNull(world.queueProduction(bench.id, ColonySystems.Recipe.NUTRIENT_PACK, 1));
        bench.complete = true;
        // Recipe names are matched regardless of case; unknown or null names return false.
        assertFalse(world.queueFirstFabricator("bogus", 1));
        assertFalse(world.queueFirstFabricator(null, 1));
        assertTrue(world.queueFirstFabricator("nutrient_pack", 1));
        assertTrue(world.queueFirstFabricator("RESONANT_COMPONENT", 1));
        int food = world.food;
        stepUntil(world, () -> world.productionJobs.isEmpty());
        // One nutrient pack adds 4 food and the component recipe adds one component.
        assertEquals(food + 4, world.food);
        assertEquals(1, world.components);
    }

    @Test public void hungrySettlersEatOneUnitFromStores() {
        GameWorld world = idle();
        world.colonists.get(0).hunger = 20;
        world.update(.1f);
        // One hungry settler takes exactly one unit from stores, and hunger rises to about 58 in
        // the same tick.
        assertEquals(15, world.food);
        assertEquals(58f, world.colonists.get(0).hunger, .1f);
        // With no food, a hungry settler's hunger keeps dropping instead.
        world.food = 0;
        world.colonists.get(1).hunger = 20;
        world.update(.1f);
        assertEquals(0, world.food);
        assertTrue(world.colonists.get(1).hunger < 20);
    }

    @Test public void nightfallBringsOneRaidOfDayPlusTwoAndSettlersDefend() {
        GameWorld world = idle();
        world.day = 3;
        // One 0.1 s tick from 0.6795 crosses nightfall, and on day 3 the raid has 5 enemies, day
        // plus two.
        world.timeOfDay = .6795f;
        world.update(.1f);
        assertEquals(5, world.enemies.size());
        assertTrue(world.drainEvents().contains(GameWorld.Event.RAID));
        world.enemies.clear();
        GameWorld.Colonist taro = world.colonists.get(1);
        // An enemy one tile from a settler is hurt within a single tick.
        GameWorld.Enemy near = GameWorld.enemyForTest(taro.x + 1f, taro.y, 42f);
        world.enemies.add(near);
        world.update(.1f);
        assertEquals(1, world.enemies.size());
        assertTrue(near.health < 42f);
        // At zero health the enemy is removed on the next tick.
        near.health = 0;
        world.update(.1f);
        assertTrue(world.enemies.isEmpty());
    }

    @Test public void theBeaconWinsWhenHeldAndTheColonyFallsWhenAllDie() {
        GameWorld world = idle();
        world.setTool(GameWorld.Tool.BEACON);
        // Without the resources, placing the beacon only sets a message naming its cost.
        world.command(20, 11);
        assertEquals("Beacon needs 30 wood, 20 stone, 12 crystal", world.message);
        world.wood = 30; world.stone = 20; world.crystal = 12;
        world.command(20, 11);
        // Placing it starts the charge at 25 and brings 7 enemies at once.
        assertEquals(25f, world.beaconCharge, 0f);
        assertEquals(7, world.enemies.size());
        world.command(21, 11);
        assertEquals("The Haven Beacon is already active", world.message);
        world.enemies.clear();
        // With no enemies left, a charge of 0.05 runs out in one 0.1 s tick and the game is won.
        world.beaconCharge = .05f;
        world.update(.1f);
        assertEquals(GameWorld.Result.WON, world.result);
        GameWorld lost = idle();
        lost.beaconCharge = .05f;
        // With every settler dead, one tick ends the game as lost.
        for (GameWorld.Colonist c : lost.colonists) c.health = 0;
        lost.update(.1f);
        assertEquals(GameWorld.Result.LOST, lost.result);
    }

    @Test public void theChronicleRunsFromDayTwoAppliesItsConsequenceAndSchedulesTheNext() {
        GameWorld world = idle();
        // 0.9999 plus one tick rolls into day 2, the first day the chronicle runs.
        world.timeOfDay = .9999f;
        ChronicleDirector.Snapshot before = world.chronicleSnapshot();
        world.update(.1f);
        assertEquals(2, world.day);
        ChronicleHistory.Entry entry = world.latestChronicle();
        assertEquals("LOCAL", entry.source);
        // A fresh director given the earlier snapshot with day 2 and an empty history must pick
        // the same incident the world did.
        ChronicleDirector.Outcome again = new ChronicleDirector().select(
                new ChronicleDirector.Snapshot(before.worldSeed, 2, before.wood, before.stone, before.food, before.crystal,
                        before.components, before.settlers, before.livingSettlers, before.knownRelations,
                        before.friendlyRelations, before.hostileRelations, before.bestStanding, before.threat, before.tension),
                new ChronicleHistory());
        assertEquals(again.incident.id, entry.incidentId);
        // Consequences are added to stock and floored at 0; tension starts at 20 and is clamped to
        // 0 to 100.
        assertEquals(Math.max(0, before.wood + again.consequence.woodDelta), world.wood);
        assertEquals(Math.max(0, before.crystal + again.consequence.crystalDelta), world.crystal);
        assertEquals(ChronicleDirector.clamp(20 + again.consequence.tensionDelta, 0, 100), world.chronicleTension);
        // The next chronicle falls 2 to 4 days after day 2.
        assertTrue(world.chronicleNextDay >= 4 && world.chronicleNextDay <= 6);
        assertEquals(world.offlineChronicleNarrative(again), entry.story);
        // A narrative is accepted only for the latest entry's selection seed and marks it GROK; a
        // different seed is refused.
        assertTrue(world.acceptChronicleNarrative(entry.selectionSeed, "T", "S", "calm"));
        assertEquals("GROK", world.latestChronicle().source);
        assertFalse(world.acceptChronicleNarrative(entry.selectionSeed + 1, "T", "S", "calm"));
    }

    @Test public void societyCallsRefuseWhatTheyCannotDo() {
        GameWorld world = idle();
        String caravan = world.society.caravans.get(0).id, faction = world.society.factions.get(0).id;
        // An unknown caravan, an out-of-range offer index and an unknown faction are refused.
        assertNull(world.buyTrade("nope", 0, 1));
        assertNull(world.buyTrade(caravan, 9, 1));
        assertFalse(world.offerAid("nope"));
        world.food = 4;
        // Aid fails on 4 food and leaves the stock as it was.
        assertFalse(world.offerAid(faction));
        assertEquals(4, world.food);
        String mira = world.colonists.get(0).id;
        assertEquals("people unavailable", world.planChild(mira, "nobody").reason);
        assertEquals("partnership unavailable", world.planChild(mira, mira).reason);
    }

    @Test public void dependentsCannotBeDraftedButAdultsCan() {
        GameWorld world = idle();
        // A child can't be drafted; index 0 can, and index 7 is past the end of the list.
        GameWorld.Colonist child = world.addDependent("kit", "Kit", SocietySystems.AgeStage.CHILD, 900, 20f, 12f);
        assertFalse(world.setDrafted(child.id, true));
        assertTrue(world.setDrafted(0, true));
        assertFalse(world.setDrafted(7, true));
        // Adding an ADULT as a dependent must throw.
        try { world.addDependent("old", "Old", SocietySystems.AgeStage.ADULT, 9000, 20f, 12f); throw new AssertionError(); }
        catch (IllegalArgumentException expected) { }
    }

    @Test public void roomsAreEnclosedByWallsAndCompletedDoors() {
        GameWorld world = idle();
        // Builds a 5 by 5 ring of walls around a 3 by 3 floor, with a gap at 4,2.
        for (int x = 2; x <= 6; x++) for (int y = 2; y <= 6; y++) {
            world.tiles[x][y] = GameWorld.Tile.GRASS;
            world.walls[x][y] = x == 2 || x == 6 || y == 2 || y == 6;
        }
        world.walls[4][2] = false;
        world.wood = 50;
        assertFalse(world.roomAt(4, 4).enclosed);
        // Only a completed door closes the gap, so the room becomes enclosed with area 9 and one
        // bed.
        world.placeBlueprint(ColonySystems.StructureType.DOOR, 4, 2).complete = true;
        world.placeBlueprint(ColonySystems.StructureType.BED, 3, 3).complete = true;
        ColonySystems.RoomStats room = world.roomAt(4, 4);
        assertTrue(room.enclosed);
        assertEquals(9, room.area);
        assertEquals(1, room.beds);
        assertEquals(53f, room.comfort, 0f);
        assertEquals(1, world.beds().size());
        // A wall tile belongs to no room, so its area is 0.
        assertEquals(0, world.roomAt(2, 2).area);
    }
}
