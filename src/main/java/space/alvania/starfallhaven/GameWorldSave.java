/*
 * Turns a colony world into a framed, checksummed byte array and back. encode writes one flat
 * payload under the world's monitor: shared state and tiles, then entity lists, then regional and
 * society data, then chronicle data, and frame wraps it with magic, version, length and CRC.
 * decode checks the frame first, then reads through a chain in which each version's reader calls
 * the previous one and reads only the fields that version added. Worlds read from older versions
 * are then brought forward by migrateRegional and migrateChronicle. The read order in every reader
 * must match the write order exactly, field for field.
 */
package space.alvania.starfallhaven;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/** Dependency-free versioned binary persistence for one local colony. */
public final class GameWorldSave {
    /**
     * Format version written by encode; decode accepts 1 through this value and rejects anything
     * newer.
     */
    public static final int VERSION = 4;
    /**
     * First int of every frame; decode rejects the data at once if it differs.
     */
    private static final int MAGIC = 0x53464856;
    /**
     * Upper bound on the payload length field, checked before any payload buffer is allocated.
     */
    private static final int MAX_PAYLOAD = 4_000_000;

    /**
     * Single checked failure type for both directions; decode wraps stream and runtime errors in
     * it so callers handle one exception.
     */
    public static final class SaveException extends Exception {
        SaveException(String message) { super(message); }
        SaveException(String message, Throwable cause) { super(message, cause); }
    }

    private GameWorldSave() { }

    /**
     * Builds the whole payload in memory and frames it only at the end, so a failure part way
     * through leaves no partial output.
     */
    public static byte[] encode(GameWorld world) throws SaveException {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            // Holding the world's monitor keeps the snapshot consistent against any other code
            // that also synchronizes on this world object.
            synchronized (world) {
                writeCommon(out, world);
                // The block from here to writeChronicleV4 mirrors readV2, readV3 and readV4 in
                // order; adding a field means adding it to the matching reader at the same
                // position.
                out.writeInt(world.components);
                out.writeLong(world.nextEntityId);
                out.writeInt(world.colonists.size());
                for (GameWorld.Colonist c : world.colonists) writeColonistV2(out, c);
                out.writeInt(world.enemies.size());
                for (GameWorld.Enemy e : world.enemies) {
                    out.writeLong(e.id);
                    out.writeFloat(e.x); out.writeFloat(e.y); out.writeFloat(e.health);
                }
                out.writeInt(world.blueprints.size());
                for (ColonySystems.Blueprint b : world.blueprints) {
                    out.writeLong(b.id); out.writeByte(b.type.ordinal()); out.writeInt(b.x); out.writeInt(b.y);
                    out.writeFloat(b.workDone); out.writeFloat(b.workRequired); out.writeBoolean(b.complete);
                }
                out.writeInt(world.stockpiles.size());
                for (ColonySystems.StockpileZone s : world.stockpiles) {
                    out.writeLong(s.id); out.writeInt(s.x); out.writeInt(s.y); out.writeInt(s.width); out.writeInt(s.height); out.writeLong(enumMask(s.allowed));
                }
                out.writeInt(world.resourcePiles.size());
                for (ColonySystems.ResourcePile p : world.resourcePiles) {
                    out.writeLong(p.id); out.writeByte(p.type.ordinal()); out.writeInt(p.amount);
                    out.writeFloat(p.x); out.writeFloat(p.y); out.writeBoolean(p.stored); writeNullable(out, p.reservedBy);
                }
                out.writeInt(world.productionJobs.size());
                for (ColonySystems.ProductionJob j : world.productionJobs) {
                    out.writeLong(j.id); out.writeLong(j.benchId); out.writeByte(j.recipe.ordinal());
                    out.writeInt(j.remaining); out.writeFloat(j.workDone);
                }
                writeRegionalV3(out, world);
                writeChronicleV4(out, world);
            }
            out.flush();
            // Always framed with the current VERSION, so a re-saved old world comes back as
            // version 4.
            return frame(raw.toByteArray(), VERSION);
        } catch (IOException | RuntimeException e) { throw new SaveException("Could not encode save", e); }
    }

    /** Returns a complete, validated world or throws a corruption error. */
    public static GameWorld decode(byte[] bytes) throws SaveException {
        // A null array fails with its own message rather than being reported as corruption.
        if (bytes == null) throw new SaveException("Save is missing");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readInt() != MAGIC) throw new SaveException("Not a Starfall Haven save");
            int version = in.readInt();
            // Version 0, negatives and future versions are rejected before the length is trusted.
            if (version < 1 || version > VERSION) throw new SaveException("Unsupported save version " + version);
            int length = in.readInt();
            // The frame adds 16 bytes around the payload: magic, version and length ints before it
            // and the CRC int after. A 100-byte payload must therefore arrive as exactly 116
            // bytes, so truncated or padded input fails here.
            if (length < 0 || length > MAX_PAYLOAD || length != bytes.length - 16) throw new SaveException("Invalid save length");
            byte[] payload = new byte[length]; in.readFully(payload);
            // The CRC is stored as a signed int; widening it as unsigned puts it in the same 0 to
            // 2^32-1 range that CRC32.getValue returns.
            long expected = Integer.toUnsignedLong(in.readInt());
            CRC32 crc = new CRC32(); crc.update(payload);
            if (crc.getValue() != expected) throw new SaveException("Save checksum failed");
            in = new DataInputStream(new ByteArrayInputStream(payload));
            GameWorld world = version == 1 ? readV1(in) : version == 2 ? readV2(in)
                    : version == 3 ? readV3(in) : readV4(in);
            // Versions 1 and 2 carry no region, faction or society data, so it is generated from
            // the world seed.
            if (version < 3) migrateRegional(world);
            // Versions 1 to 3 carry no chronicle data, so default values are installed.
            if (version < 4) migrateChronicle(world);
            // Any payload bytes left after the version's last field mean the layout did not match,
            // and the save is rejected.
            if (in.available() != 0) throw new SaveException("Save contains trailing data");
            return world;
        } catch (SaveException e) { throw e;
        } catch (IOException | RuntimeException e) { throw new SaveException("Save is corrupt", e); }
    }

    /**
     * Writes the fields every version starts with; readCommon reads them back in the same
     * sequence.
     */
    private static void writeCommon(DataOutputStream out, GameWorld world) throws IOException {
        out.writeLong(world.random.state);
        out.writeInt(world.wood); out.writeInt(world.stone); out.writeInt(world.food); out.writeInt(world.crystal);
        out.writeInt(world.day); out.writeFloat(world.timeOfDay); out.writeFloat(world.beaconCharge);
        out.writeFloat(world.messageTime); out.writeFloat(world.bondCharge); out.writeFloat(world.bondActiveSeconds);
        out.writeBoolean(world.paused); out.writeFloat(world.speed);
        out.writeByte(world.tool.ordinal()); out.writeByte(world.result.ordinal());
        out.writeBoolean(world.raidSpawned); writeString(out, world.message);
        // Row-major: 28 rows of 40 tiles.
        for (int y = 0; y < GameWorld.HEIGHT; y++) for (int x = 0; x < GameWorld.WIDTH; x++) {
            // Each tile is written as its ordinal in one byte followed by its wall flag, so Tile
            // needs at most 256 constants.
            out.writeByte(world.tiles[x][y].ordinal()); out.writeBoolean(world.walls[x][y]);
        }
    }

    private static GameWorld readCommon(DataInputStream in) throws IOException, SaveException {
        long state = in.readLong();
        // The saved random state is also passed as the constructor seed. It is then assigned
        // explicitly so the generator resumes from the saved point whatever the constructor did
        // with it.
        GameWorld world = new GameWorld(state, false);
        world.random.state = state;
        world.wood = in.readInt(); world.stone = in.readInt(); world.food = in.readInt(); world.crystal = in.readInt();
        world.day = in.readInt(); world.timeOfDay = in.readFloat(); world.beaconCharge = in.readFloat();
        world.messageTime = in.readFloat(); world.bondCharge = in.readFloat(); world.bondActiveSeconds = in.readFloat();
        world.paused = in.readBoolean(); world.speed = in.readFloat();
        // Enum bytes are read unsigned and range-checked by enumAt, so an unknown ordinal becomes
        // a SaveException instead of an array error.
        world.tool = enumAt(GameWorld.Tool.values(), in.readUnsignedByte(), "tool");
        world.result = enumAt(GameWorld.Result.values(), in.readUnsignedByte(), "result");
        world.raidSpawned = in.readBoolean(); world.message = readString(in);
        // Same y-outer, x-inner order as writeCommon; swapping the loops would transpose the grid.
        for (int y = 0; y < GameWorld.HEIGHT; y++) for (int x = 0; x < GameWorld.WIDTH; x++) {
            world.tiles[x][y] = enumAt(GameWorld.Tile.values(), in.readUnsignedByte(), "tile");
            world.walls[x][y] = in.readBoolean();
        }
        return world;
    }

    /**
     * Version 1 stored fewer colonist fields and no ids, so ids and starting traits and skills are
     * made up during loading.
     */
    private static GameWorld readV1(DataInputStream in) throws IOException, SaveException {
        GameWorld world = readCommon(in);
        // Version 1 colonist lists are capped at 32, lower than the 10,000 allowed by later
        // readers.
        int count = count(in, "colonists", 32);
        for (int i = 0; i < count; i++) {
            String name = readString(in);
            // Ids follow list position: the first colonist becomes "haven-1", the third "haven-3".
            // The name is read before the x and y floats that follow in the argument list.
            GameWorld.Colonist c = new GameWorld.Colonist("haven-" + (i + 1), name, in.readFloat(), in.readFloat());
            c.health = in.readFloat(); c.hunger = in.readFloat(); c.energy = in.readFloat();
            c.tx = in.readInt(); c.ty = in.readInt(); c.work = in.readFloat();
            applyMigrationIdentity(c, i);
            world.colonists.add(c);
        }
        // Raised to one past the colonist count before enemies take ids from newId; with 3
        // colonists it becomes at least 4.
        world.nextEntityId = Math.max(world.nextEntityId, count + 1L);
        int enemyCount = count(in, "enemies", 10_000);
        for (int i = 0; i < enemyCount; i++) {
            GameWorld.Enemy e = new GameWorld.Enemy(world.newId(), in.readFloat(), in.readFloat());
            e.health = in.readFloat();
            world.enemies.add(e);
        }
        // Version 1 had no components stock, so it starts at zero.
        world.components = 0;
        return world;
    }

    private static GameWorld readV2(DataInputStream in) throws IOException, SaveException {
        GameWorld world = readCommon(in);
        // From version 2 on, components and the id counter follow the common block directly,
        // matching encode.
        world.components = in.readInt(); world.nextEntityId = in.readLong();
        int colonists = count(in, "colonists", 10_000);
        for (int i = 0; i < colonists; i++) world.colonists.add(readColonistV2(in));
        int enemies = count(in, "enemies", 10_000);
        for (int i = 0; i < enemies; i++) {
            // Java evaluates constructor arguments left to right, so the id, x and y are read in
            // stream order; the same holds for the other inline constructor reads below.
            GameWorld.Enemy e = new GameWorld.Enemy(in.readLong(), in.readFloat(), in.readFloat());
            e.health = in.readFloat(); world.enemies.add(e);
        }
        int blueprints = count(in, "blueprints", 10_000);
        for (int i = 0; i < blueprints; i++) {
            long id = in.readLong(); ColonySystems.StructureType type = enumAt(ColonySystems.StructureType.values(), in.readUnsignedByte(), "structure");
            // Both floats are read into locals first because the stream has workDone before
            // workRequired while the constructor takes only the required amount.
            int x = in.readInt(), y = in.readInt(); float done = in.readFloat(), required = in.readFloat();
            ColonySystems.Blueprint b = new ColonySystems.Blueprint(id, type, x, y, required);
            b.workDone = done; b.complete = in.readBoolean();
            world.blueprints.add(b);
        }
        int stockpiles = count(in, "stockpiles", 1_000);
        for (int i = 0; i < stockpiles; i++) {
            long id = in.readLong(); int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
            // The allowed resource types come back from a bitmask in which bit n stands for the
            // constant with ordinal n.
            world.stockpiles.add(new ColonySystems.StockpileZone(id, x, y, w, h, mask(in.readLong(), ColonySystems.ResourceType.class)));
        }
        int piles = count(in, "resource piles", 10_000);
        for (int i = 0; i < piles; i++) {
            long id = in.readLong(); ColonySystems.ResourceType type = enumAt(ColonySystems.ResourceType.values(), in.readUnsignedByte(), "resource");
            ColonySystems.ResourcePile p = new ColonySystems.ResourcePile(id, type, in.readInt(), in.readFloat(), in.readFloat());
            // reservedBy is the one nullable string here; a false flag byte restores null.
            p.stored = in.readBoolean(); p.reservedBy = readNullable(in); world.resourcePiles.add(p);
        }
        int jobs = count(in, "production jobs", 10_000);
        for (int i = 0; i < jobs; i++) {
            ColonySystems.ProductionJob j = new ColonySystems.ProductionJob(in.readLong(), in.readLong(),
                    enumAt(ColonySystems.Recipe.values(), in.readUnsignedByte(), "recipe"), in.readInt());
            j.workDone = in.readFloat(); world.productionJobs.add(j);
        }
        return world;
    }

    /**
     * Gives a pre-version-3 world a region and society from its world seed, advances factions to
     * the saved day, and marks the landing as confirmed. The family day is then set to the saved
     * day.
     */
    private static void migrateRegional(GameWorld world) {
        world.initializeRegion(world.worldSeed);
        world.factionSimulation.advanceToDay(world.day);
        world.landingSiteConfirmed = true;
        world.initializeSociety(world.worldSeed);
        world.society.families.currentDay = world.day;
    }

    /**
     * Starts the chronicle fresh: empty history, threat 0, tension 20. The next chronicle day is
     * the day after the saved one but never before day 2, so day 0 gives 2 and day 5 gives 6.
     */
    private static void migrateChronicle(GameWorld world) {
        world.chronicleHistory = new ChronicleHistory();
        world.chronicleThreat = 0;
        world.chronicleTension = 20;
        world.chronicleNextDay = Math.max(world.day + 1, 2);
    }

    /**
     * Writes the version 3 section. A null faction simulation is written as turn 0 with no
     * factions, which readV3 loads as an empty simulation.
     */
    private static void writeRegionalV3(DataOutputStream out, GameWorld world) throws IOException {
        out.writeLong(world.worldSeed);
        out.writeInt(world.selectedLandingX); out.writeInt(world.selectedLandingY);
        out.writeBoolean(world.landingSiteConfirmed);
        FactionSimulation sim = world.factionSimulation;
        out.writeInt(sim == null ? 0 : sim.strategicTurn);
        out.writeInt(sim == null ? 0 : sim.factions.size());
        if (sim != null) for (FactionSimulation.Faction f : sim.factions) {
            writeString(out, f.id); writeString(out, f.name); out.writeInt(f.standing);
            out.writeInt(f.settlements.size());
            for (FactionSimulation.Settlement s : f.settlements) {
                writeString(out, s.id); writeString(out, s.name); out.writeInt(s.x); out.writeInt(s.y);
                out.writeInt(s.population); out.writeInt(s.prosperity); out.writeInt(s.security);
                out.writeByte(s.lastStrategy.ordinal());
            }
        }
        // Ages are written as a separate list keyed by colonist id because the version 2 colonist
        // record, which readV2 still reads, has no age fields.
        out.writeInt(world.colonists.size());
        for (GameWorld.Colonist c : world.colonists) {
            writeString(out, c.id); out.writeByte(c.ageStage.ordinal()); out.writeInt(c.ageDays);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The society object uses standard Java serialization. It is length-prefixed and capped at
        // 1,000,000 bytes, the same cap readV3 enforces.
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) { objects.writeObject(world.society); }
        byte[] social = bytes.toByteArray();
        if (social.length > 1_000_000) throw new IOException("Society state is too large");
        out.writeInt(social.length); out.write(social);
    }

    /**
     * Reads a version 2 body and then the regional block. The body is rebuilt under the stored map
     * seed with copyWithSeed because readCommon constructed it with the random state as seed.
     */
    private static GameWorld readV3(DataInputStream in) throws IOException, SaveException {
        GameWorld raw = readV2(in);
        long mapSeed = in.readLong();
        GameWorld world = copyWithSeed(raw, mapSeed);
        world.regionalMap = new RegionalMap(mapSeed);
        world.selectedLandingX = in.readInt(); world.selectedLandingY = in.readInt();
        // The landing coordinates must be inside the regenerated map and on a cell whose canLand
        // is true; otherwise the whole save is rejected.
        if (!world.regionalMap.inside(world.selectedLandingX, world.selectedLandingY)
                || !world.regionalMap.cell(world.selectedLandingX, world.selectedLandingY).canLand()) {
            throw new SaveException("Invalid landing site");
        }
        world.landingSiteConfirmed = in.readBoolean();
        int turn = in.readInt();
        // Turns are limited to 0 through 1,000,000; the faction count is then capped at 64 and
        // each faction's settlements at 1,000.
        if (turn < 0 || turn > 1_000_000) throw new SaveException("Invalid strategic turn");
        FactionSimulation sim = FactionSimulation.empty(mapSeed, turn);
        int factions = count(in, "factions", 64);
        for (int i = 0; i < factions; i++) {
            FactionSimulation.Faction f = FactionSimulation.addFaction(sim, readString(in), readString(in), in.readInt());
            int settlements = count(in, "settlements", 1_000);
            for (int j = 0; j < settlements; j++) {
                FactionSimulation.addSettlement(f, readString(in), readString(in), in.readInt(), in.readInt(),
                        in.readInt(), in.readInt(), in.readInt(),
                        enumAt(FactionSimulation.Strategy.values(), in.readUnsignedByte(), "strategy"));
            }
        }
        world.factionSimulation = sim;

        int ages = count(in, "colonist ages", 10_000);
        for (int i = 0; i < ages; i++) {
            // A colonist id with no match is skipped after its values are read and checked, so the
            // stream stays aligned.
            GameWorld.Colonist c = world.colonist(readString(in));
            SocietySystems.AgeStage stage = enumAt(SocietySystems.AgeStage.values(), in.readUnsignedByte(), "age stage");
            int days = in.readInt();
            // Age days must be in 0 to 360,000 even for skipped entries.
            if (days < 0 || days > 360_000) throw new SaveException("Invalid colonist age");
            if (c != null) { c.ageStage = stage; c.ageDays = days; }
        }
        int socialLength = in.readInt();
        // Checked before allocation so a corrupt length cannot request a huge buffer.
        if (socialLength < 0 || socialLength > 1_000_000) throw new SaveException("Invalid society state length");
        byte[] social = new byte[socialLength]; in.readFully(social);
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(social))) {
            // The filter is installed before readObject, so every class in the society graph is
            // checked as it is resolved.
            objects.setObjectInputFilter(GameWorldSave::societyFilter);
            Object loaded = objects.readObject();
            // Anything but a SocietyState is refused even when it passes the filter.
            if (!(loaded instanceof SocietySystems.SocietyState state)) throw new SaveException("Invalid society state");
            world.society = state;
        } catch (ClassNotFoundException e) { throw new SaveException("Society state class is unavailable", e); }
        return world;
    }

    /**
     * Allows primitives, classes from the module of java.lang.Object, and classes in this package
     * or its subpackages; rejects every other class.
     */
    private static ObjectInputFilter.Status societyFilter(ObjectInputFilter.FilterInfo info) {
        Class<?> type = info.serialClass();
        // Calls that carry no class, such as depth or reference checks, are left undecided for the
        // stream's other limits.
        if (type == null) return ObjectInputFilter.Status.UNDECIDED;
        while (type.isArray()) type = type.getComponentType();
        String own = GameWorldSave.class.getPackageName();
        String pkg = type.getPackageName();
        if (type.isPrimitive() || type.getModule() == Object.class.getModule()
                || pkg.equals(own) || pkg.startsWith(own + ".")) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Writes threat, tension, next day and the history entries in the order readV4 expects. A null
     * history is written as an empty list.
     */
    private static void writeChronicleV4(DataOutputStream out, GameWorld world) throws IOException {
        out.writeInt(world.chronicleThreat);
        out.writeInt(world.chronicleTension);
        out.writeInt(world.chronicleNextDay);
        List<ChronicleHistory.Entry> entries = world.chronicleHistory == null
                ? Collections.emptyList() : world.chronicleHistory.entries();
        // Refusing more than 1,000 entries keeps every save inside the limit readV4 accepts.
        if (entries.size() > 1_000) throw new IOException("Chronicle history is too large");
        out.writeInt(entries.size());
        for (ChronicleHistory.Entry entry : entries) {
            out.writeInt(entry.day); writeString(out, entry.incidentId);
            out.writeLong(entry.selectionSeed); out.writeInt(entry.tensionAfter);
            writeString(out, entry.headline); writeString(out, entry.story);
            writeString(out, entry.tone); writeString(out, entry.source);
        }
    }

    /**
     * Reads a version 3 world and then the chronicle section, checking every value before anything
     * is stored.
     */
    private static GameWorld readV4(DataInputStream in) throws IOException, SaveException {
        GameWorld world = readV3(in);
        int threat = in.readInt();
        int tension = in.readInt();
        int nextDay = in.readInt();
        // Threat and tension must be 0 to 100 and the next day 1 to 1,000,000.
        if (threat < 0 || threat > 100 || tension < 0 || tension > 100
                || nextDay < 1 || nextDay > 1_000_000) {
            throw new SaveException("Invalid Chronicle state");
        }
        int entries = count(in, "Chronicle history", 1_000);
        List<ChronicleHistory.Entry> history = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
            int day = in.readInt();
            String incidentId = readString(in);
            long selectionSeed = in.readLong();
            int afterTension = in.readInt();
            String headline = readString(in);
            String story = readString(in);
            String tone = readString(in);
            String source = readString(in);
            // All eight fields are read before checking so that a failure reports the entry rather
            // than a later misread.
            if (day < 1 || day > 1_000_000 || afterTension < 0 || afterTension > 100) {
                throw new SaveException("Invalid Chronicle entry");
            }
            try {
                // The stored id is normalized before lookup, for example "a-b" becomes "A_B";
                // Locale.US keeps uppercasing independent of the default locale. A name with no
                // matching Incident constant rejects the save.
                ChronicleDirector.Incident.valueOf(incidentId.toUpperCase(Locale.US).replace('-', '_'));
            } catch (IllegalArgumentException e) {
                throw new SaveException("Invalid Chronicle incident", e);
            }
            history.add(new ChronicleHistory.Entry(day, incidentId, selectionSeed, afterTension,
                    headline, story, tone, source));
        }
        // Chronicle fields are assigned only after every entry is valid.
        world.chronicleThreat = threat;
        world.chronicleTension = tension;
        world.chronicleNextDay = nextDay;
        world.chronicleHistory = new ChronicleHistory(history);
        return world;
    }

    /**
     * Makes a world built with the given seed that carries all of source's scalar state, tiles and
     * entity lists. The lists receive the same element objects, not copies.
     */
    private static GameWorld copyWithSeed(GameWorld source, long seed) {
        GameWorld world = new GameWorld(seed, false);
        // The generator state is copied separately because the new world was constructed with the
        // map seed, not the saved state.
        world.random.state = source.random.state;
        world.wood = source.wood; world.stone = source.stone; world.food = source.food; world.crystal = source.crystal;
        world.components = source.components; world.day = source.day; world.timeOfDay = source.timeOfDay;
        world.beaconCharge = source.beaconCharge; world.messageTime = source.messageTime;
        world.bondCharge = source.bondCharge; world.bondActiveSeconds = source.bondActiveSeconds;
        world.paused = source.paused; world.speed = source.speed; world.tool = source.tool; world.result = source.result;
        world.raidSpawned = source.raidSpawned; world.message = source.message; world.nextEntityId = source.nextEntityId;
        for (int x = 0; x < GameWorld.WIDTH; x++) for (int y = 0; y < GameWorld.HEIGHT; y++) {
            world.tiles[x][y] = source.tiles[x][y]; world.walls[x][y] = source.walls[x][y];
        }
        world.colonists.addAll(source.colonists); world.enemies.addAll(source.enemies);
        world.blueprints.addAll(source.blueprints); world.stockpiles.addAll(source.stockpiles);
        world.resourcePiles.addAll(source.resourcePiles); world.productionJobs.addAll(source.productionJobs);
        return world;
    }

    /**
     * Writes the colonist record shared by versions 2 to 4; readColonistV2 must match it field for
     * field.
     */
    private static void writeColonistV2(DataOutputStream out, GameWorld.Colonist c) throws IOException {
        writeString(out, c.id); writeString(out, c.name); out.writeFloat(c.x); out.writeFloat(c.y);
        out.writeFloat(c.health); out.writeFloat(c.hunger); out.writeFloat(c.energy);
        out.writeFloat(c.mood); out.writeFloat(c.comfort); out.writeFloat(c.safety);
        out.writeInt(c.tx); out.writeInt(c.ty); out.writeFloat(c.work); out.writeBoolean(c.drafted);
        out.writeBoolean(c.resting); out.writeByte(c.order.ordinal()); out.writeLong(c.attackTargetId);
        // 255 marks no assigned work, so WorkType must stay under 255 constants for the marker to
        // stay distinct.
        out.writeLong(c.assignedObjectId); out.writeByte(c.assignedWork == null ? 255 : c.assignedWork.ordinal());
        out.writeLong(enumMask(c.traits));
        // One byte per skill and per work type, in enum declaration order; values are read back
        // unsigned, so only 0 to 255 round-trips.
        for (ColonySystems.Skill skill : ColonySystems.Skill.values()) out.writeByte(c.skill(skill));
        for (ColonySystems.WorkType type : ColonySystems.WorkType.values()) out.writeByte(c.priority(type));
        out.writeInt(c.thoughts.size());
        for (ColonySystems.Thought t : c.thoughts) { writeString(out, t.label); out.writeFloat(t.moodEffect); out.writeFloat(t.secondsLeft); }
        out.writeInt(c.injuries.size());
        for (ColonySystems.Injury i : c.injuries) { writeString(out, i.label); out.writeFloat(i.severity); out.writeFloat(i.bleedPerSecond); }
    }

    /**
     * Reads the record written by writeColonistV2. Id, name, x and y come first through the
     * constructor's left-to-right argument evaluation.
     */
    private static GameWorld.Colonist readColonistV2(DataInputStream in) throws IOException, SaveException {
        GameWorld.Colonist c = new GameWorld.Colonist(readString(in), readString(in), in.readFloat(), in.readFloat());
        c.health = in.readFloat(); c.hunger = in.readFloat(); c.energy = in.readFloat();
        c.mood = in.readFloat(); c.comfort = in.readFloat(); c.safety = in.readFloat();
        c.tx = in.readInt(); c.ty = in.readInt(); c.work = in.readFloat(); c.drafted = in.readBoolean();
        c.resting = in.readBoolean(); c.order = enumAt(ColonySystems.OrderType.values(), in.readUnsignedByte(), "order");
        c.attackTargetId = in.readLong(); c.assignedObjectId = in.readLong();
        int assigned = in.readUnsignedByte();
        // The 255 marker maps back to null; any other byte must be a valid WorkType ordinal.
        c.assignedWork = assigned == 255 ? null : enumAt(ColonySystems.WorkType.values(), assigned, "assigned work");
        c.traits.addAll(mask(in.readLong(), ColonySystems.Trait.class));
        for (ColonySystems.Skill skill : ColonySystems.Skill.values()) c.setSkill(skill, in.readUnsignedByte());
        for (ColonySystems.WorkType type : ColonySystems.WorkType.values()) c.setPriority(type, in.readUnsignedByte());
        int thoughts = count(in, "thoughts", 1_000);
        for (int i = 0; i < thoughts; i++) c.thoughts.add(new ColonySystems.Thought(readString(in), in.readFloat(), in.readFloat()));
        int injuries = count(in, "injuries", 1_000);
        for (int i = 0; i < injuries; i++) c.injuries.add(new ColonySystems.Injury(readString(in), in.readFloat(), in.readFloat()));
        return c;
    }

    /**
     * Gives a version 1 colonist a trait and skill by position. Index 0 gets KINDLED_SPIRIT and
     * MEDIC 5, index 1 gets STEADY_HANDS and BUILD 6, and index 2 and later get STAR_LISTENER and
     * CRAFT 6. Every colonist also gets HAUL 3.
     */
    private static void applyMigrationIdentity(GameWorld.Colonist c, int index) {
        ColonySystems.Trait[] traits = { ColonySystems.Trait.KINDLED_SPIRIT, ColonySystems.Trait.STEADY_HANDS, ColonySystems.Trait.STAR_LISTENER };
        ColonySystems.Skill[] skills = { ColonySystems.Skill.MEDIC, ColonySystems.Skill.BUILD, ColonySystems.Skill.CRAFT };
        c.traits.add(traits[Math.min(index, 2)]); c.setSkill(skills[Math.min(index, 2)], index == 0 ? 5 : 6);
        c.setSkill(ColonySystems.Skill.HAUL, 3);
    }

    /**
     * Layout: magic, version, payload length, payload, then the CRC32 of the payload alone as an
     * int. decode depends on this 12-byte header and 4-byte trailer.
     */
    private static byte[] frame(byte[] payload, int version) throws IOException {
        CRC32 crc = new CRC32(); crc.update(payload);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC); out.writeInt(version); out.writeInt(payload.length); out.write(payload);
        // The cast keeps the low 32 bits, which hold the whole CRC value.
        out.writeInt((int) crc.getValue()); out.flush();
        return bytes.toByteArray();
    }

    /**
     * Sets bit n for each constant with ordinal n, so ordinals 0 and 2 give 5. Shift distances
     * wrap modulo 64, so ordinals must stay below 64 for bits to remain distinct.
     */
    private static long enumMask(Collection<? extends Enum<?>> values) {
        long value = 0L;
        for (Enum<?> entry : values) value |= 1L << entry.ordinal();
        return value;
    }

    private static <E extends Enum<E>> EnumSet<E> mask(long value, Class<E> type) {
        EnumSet<E> set = EnumSet.noneOf(type);
        // Inverse of enumMask: only bits matching an existing constant are kept, and higher bits
        // are ignored.
        for (E entry : type.getEnumConstants()) if ((value & (1L << entry.ordinal())) != 0L) set.add(entry);
        return set;
    }

    /**
     * Rejects negative counts and counts above the given cap before any loop or allocation uses
     * them.
     */
    private static int count(DataInputStream in, String name, int max) throws IOException, SaveException {
        int value = in.readInt();
        if (value < 0 || value > max) throw new SaveException("Invalid " + name + " count");
        return value;
    }

    /**
     * Turns an out-of-range ordinal into a SaveException naming the field instead of an index
     * exception.
     */
    private static <T> T enumAt(T[] values, int ordinal, String name) throws SaveException {
        if (ordinal < 0 || ordinal >= values.length) throw new SaveException("Invalid " + name);
        return values[ordinal];
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // Null is written as an empty string, so it reads back as "" rather than null;
        // writeNullable exists for fields where null must survive.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters, because the length goes into an unsigned
        // 16-bit prefix.
        if (bytes.length > 0xFFFF) throw new IOException("String too long");
        out.writeShort(bytes.length); out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException, SaveException {
        // The two-byte prefix is read unsigned, giving 0 to 65,535 bytes.
        int length = in.readUnsignedShort();
        if (length > 0xFFFF) throw new SaveException("String too long");
        byte[] bytes = new byte[length]; in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeNullable(DataOutputStream out, String value) throws IOException {
        // A boolean flag comes first and the string follows only when it is true, so null and ""
        // stay distinct.
        out.writeBoolean(value != null); if (value != null) writeString(out, value);
    }

    private static String readNullable(DataInputStream in) throws IOException, SaveException {
        return in.readBoolean() ? readString(in) : null;
    }
}
