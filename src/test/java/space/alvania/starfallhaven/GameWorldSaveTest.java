/*
 * Checks GameWorldSave's framed format: a header of magic, version and payload length, the
 * payload, then a CRC32 of the payload. A busy world is built by played, sent through encode and
 * decode, and compared field by field; damaged copies must fail with exact messages; and version 1
 * to 3 payloads are made by cutting trailing sections from a version 4 payload, or by hand, to
 * check migration defaults. Private section writers are reached by reflection to learn how many
 * bytes to cut.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/** The v4 save format: a played world round-trips, damage is refused, older versions migrate. */
public class GameWorldSaveTest {
    /**
     * Touches every saved area: resources, tiles, walls, an injury, a blueprint, faction aid, a
     * planned child and a chronicle run.
     */
    private static GameWorld played() {
        GameWorld world = new GameWorld(84621L);
        world.confirmLandingSite();
        world.wood = 31; world.crystal = 9; world.day = 4;
        world.tiles[5][5] = GameWorld.Tile.BERRY;
        world.walls[6][6] = true;
        world.colonists.get(1).addInjury("Void lash", 8f, 1.5f);
        world.placeBlueprint(ColonySystems.StructureType.WALL, 16, 10);
        world.offerAid(world.society.factions.get(1).id);
        world.planChild(world.colonists.get(0).id, world.colonists.get(1).id);
        world.runChronicle();
        return world;
    }

    /**
     * Three header ints make 12 bytes and the checksum 4 more, so the buffer is payload plus 16;
     * the checksum covers only the payload.
     */
    private static byte[] frame(byte[] payload, int version) {
        CRC32 crc = new CRC32();
        crc.update(payload);
        return ByteBuffer.allocate(payload.length + 16).putInt(0x53464856).putInt(version).putInt(payload.length)
                .put(payload).putInt((int) crc.getValue()).array();
    }

    /**
     * Drops the 12-byte header and the 4-byte checksum, leaving the payload.
     */
    private static byte[] payload(byte[] save) { return Arrays.copyOfRange(save, 12, save.length - 4); }

    private static void refused(byte[] bytes, String message) {
        try { GameWorldSave.decode(bytes); fail(message); }
        catch (GameWorldSave.SaveException e) { assertEquals(message, e.getMessage()); }
    }

    /** The bytes a private section writer of GameWorldSave gives for this world. */
    private static int sectionSize(String writer, GameWorld world) throws Exception {
        // The writer is static and takes a stream and a world, so invoke passes null as the
        // target.
        Method method = GameWorldSave.class.getDeclaredMethod(writer, DataOutputStream.class, GameWorld.class);
        method.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        method.invoke(null, new DataOutputStream(bytes), world);
        return bytes.size();
    }

    @Test public void aPlayedWorldRoundTrips() throws Exception {
        GameWorld world = played();
        // 1500 three-byte characters make a 4500-byte string, testing that long non-ASCII text
        // survives.
        world.message = "星".repeat(1500);
        for (int i = 0; i < 30; i++) world.addDependent("kid-" + i, "Kid " + i, SocietySystems.AgeStage.INFANT, 0, 20f, 14f);
        GameWorld loaded = GameWorldSave.decode(GameWorldSave.encode(world));
        assertEquals(world.message, loaded.message);
        // The three starting settlers plus 30 dependents give 33.
        assertEquals(33, loaded.colonists.size());
        assertEquals(world.wood, loaded.wood);
        assertEquals(world.crystal, loaded.crystal);
        assertEquals(4, loaded.day);
        assertEquals(GameWorld.Tile.BERRY, loaded.tiles[5][5]);
        assertTrue(loaded.walls[6][6]);
        assertEquals(world.colonists.get(1).injuries.size(), loaded.colonists.get(1).injuries.size());
        assertEquals(world.colonists.get(2).id, loaded.colonists.get(2).id);
        assertEquals(1, loaded.blueprints.size());
        assertTrue(loaded.landingSiteConfirmed);
        assertEquals(world.selectedLandingSite().x, loaded.selectedLandingSite().x);
        assertEquals(world.factionSimulation.factions.get(1).standing, loaded.factionSimulation.factions.get(1).standing);
        assertEquals(world.society.factions.get(1).reputation, loaded.society.factions.get(1).reputation);
        assertEquals(1, loaded.society.families.pregnancies.size());
        assertEquals(world.society.caravans.size(), loaded.society.caravans.size());
        assertEquals(world.latestChronicle().selectionSeed, loaded.latestChronicle().selectionSeed);
        assertEquals(world.chronicleNextDay, loaded.chronicleNextDay);
        assertEquals(world.random.state, loaded.random.state);
    }

    @Test public void damagedSavesAreRefused() throws Exception {
        byte[] save = GameWorldSave.encode(played());
        // Each damage targets one check: a flipped first byte breaks the magic, byte 40 sits
        // inside the payload so only the checksum fails, and dropping a byte breaks the length.
        byte[] magic = save.clone(); magic[0] ^= 1;
        refused(magic, "Not a Starfall Haven save");
        byte[] crc = save.clone(); crc[40] ^= 1;
        refused(crc, "Save checksum failed");
        refused(Arrays.copyOf(save, save.length - 1), "Invalid save length");
        // Byte 7 is the low byte of the big-endian version int, so the version reads as 5.
        byte[] version = save.clone(); version[7] = 5;
        refused(version, "Unsupported save version 5");
        // These payloads are reframed with a valid checksum, so the decoder must notice extra
        // bytes after the payload and a payload cut to 100 bytes by itself.
        refused(frame(Arrays.copyOf(payload(save), payload(save).length + 1), 4), "Save contains trailing data");
        refused(frame(Arrays.copyOf(payload(save), 100), 4), "Save is corrupt");
    }

    @Test public void olderVersionsMigrate() throws Exception {
        GameWorld world = new GameWorld(84621L);
        world.confirmLandingSite();
        world.day = 5;
        byte[] v4 = payload(GameWorldSave.encode(world));
        // The chronicle section is the last in a version 4 payload and the regional section sits
        // just before it, so cutting their sizes yields version 3 and version 2 payloads.
        int chronicle = sectionSize("writeChronicleV4", world), regional = sectionSize("writeRegionalV3", world);
        GameWorld v3 = GameWorldSave.decode(frame(Arrays.copyOf(v4, v4.length - chronicle), 3));
        // A version 3 save gets the chronicle defaults: next chronicle the day after day 5,
        // tension 20, empty history.
        assertEquals(6, v3.chronicleNextDay);
        assertEquals(20, v3.chronicleTension);
        assertEquals(0, v3.chronicleHistory.size());
        GameWorld v2 = GameWorldSave.decode(frame(Arrays.copyOf(v4, v4.length - chronicle - regional), 2));
        assertTrue(v2.landingSiteConfirmed);
        assertEquals(4, v2.factionSimulation.strategicTurn);
        assertEquals(3, v2.society.families.people.size());
        assertEquals(5, v2.society.families.currentDay);
        assertEquals(world.colonists.get(0).name, v2.colonists.get(0).name);
        Method common = GameWorldSave.class.getDeclaredMethod("writeCommon", DataOutputStream.class, GameWorld.class);
        common.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        common.invoke(null, out, world);
        // The hand-written version 1 tail is one settler: name, position, three floats starting
        // with health 90, two -1 ints and a float, then a final zero int.
        out.writeInt(1);
        out.writeUTF("Mira"); out.writeFloat(20f); out.writeFloat(13f);
        out.writeFloat(90f); out.writeFloat(80f); out.writeFloat(70f); out.writeInt(-1); out.writeInt(-1); out.writeFloat(0f);
        out.writeInt(0);
        GameWorld v1 = GameWorldSave.decode(frame(bytes.toByteArray(), 1));
        // Migration gives the old settler the id haven-1, a trait and a medic skill level of 5 the
        // bytes never held, and treats the landing as confirmed.
        assertEquals("haven-1", v1.colonists.get(0).id);
        assertEquals(90f, v1.colonists.get(0).health, 0f);
        assertTrue(v1.colonists.get(0).traits.contains(ColonySystems.Trait.KINDLED_SPIRIT));
        assertEquals(5, v1.colonists.get(0).skill(ColonySystems.Skill.MEDIC));
        assertTrue(v1.landingSiteConfirmed);
    }
}
