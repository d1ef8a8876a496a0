/*
 * Builds a fixed grid of terrain cells from a seed. For each cell, three smoothed hash fields give
 * elevation, moisture and temperature; these pick a biome, then a resource set, then a 0 to 100
 * suitability score. Generation runs once inside the constructor. Afterwards, if fewer than three
 * cells allow landing, three fixed grassland cells overwrite the centre row. Every value comes
 * from the pure hash function, so the same seed and size give the same map. Queries only read the
 * finished array.
 */
package space.alvania.starfallhaven;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** Deterministic, seed-derived landing region. */
public final class RegionalMap {
    public enum Biome { AURORA_WOODS, GLASSLAND, ASH_DUNES, FROST_MARSH, BASALT_RIDGES, SHIMMER_COAST }
    public enum Resource { TIMBER, ORE, FOOD, CRYSTAL, WATER }
    public static final int DEFAULT_WIDTH = 18;
    public static final int DEFAULT_HEIGHT = 12;

    public static final class Cell {
        public final int x; public final int y;
        public final Biome biome; public final EnumSet<Resource> resources;
        public final int elevation; public final int moisture; public final int temperature; public final int suitability;
        Cell(int x, int y, Biome biome, EnumSet<Resource> resources, int elevation, int moisture, int temperature, int suitability) {
            // The set is cloned, so later changes to the caller's set do not reach the cell.
            this.x = x; this.y = y; this.biome = biome; this.resources = resources.clone(); this.elevation = elevation; this.moisture = moisture; this.temperature = temperature; this.suitability = suitability;
        }
        public boolean canLand() { return suitability >= 35 && biome != Biome.SHIMMER_COAST; }
        public boolean has(Resource resource) { return resources.contains(resource); }
    }

    public final long seed;
    public final int width;
    public final int height;
    private final Cell[][] cells;

    public RegionalMap(long seed) { this(seed, DEFAULT_WIDTH, DEFAULT_HEIGHT); }
    public RegionalMap(long seed, int width, int height) {
        // With at least 4 columns, the three fallback cells at width/2 - 1 through width/2 + 1
        // stay inside the grid. For example, width 4 writes x = 1 to 3.
        if (width < 4 || height < 4) throw new IllegalArgumentException("Regional map is too small");
        this.seed = seed;
        this.width = width; this.height = height;
        cells = new Cell[width][height];
        generate();
    }

    private void generate() {
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) {
            int elevation = field(seed ^ 0x35d2a8c91L, x, y);
            int moisture = field(seed ^ 0x7f4a7c159L, x, y);
            int temperature = field(seed ^ 0x12d6874b9L, x, y);
            Biome biome = biome(elevation, moisture, temperature, x, y);
            EnumSet<Resource> resources = resources(biome, elevation, moisture, x, y);
            // Each distinct resource adds 7 points, up to 35 for all five.
            int resourceBonus = resources.size() * 7;
            // Comfort peaks at 82 when elevation is 50 and temperature is 54. For example,
            // elevation 60 and temperature 40 give 82 - 10 - 7 = 65.
            int comfort = 82 - Math.abs(elevation - 50) - Math.abs(temperature - 54) / 2;
            int suitability = clamp(comfort + resourceBonus
                - (biome == Biome.FROST_MARSH ? 16 : 0)
                - (biome == Biome.SHIMMER_COAST ? 55 : 0), 0, 100);
            cells[x][y] = new Cell(x, y, biome, resources, elevation, moisture, temperature, suitability);
        }
        // Guarantee a few landing spots in the middle of the map.
        int safeX = width / 2, safeY = height / 2;
        // Each fallback cell has suitability 78 and is not coast, so it passes canLand. Any map
        // that falls short therefore ends with at least three landing sites.
        if (validLandingSites().size() < 3) { for (int x = safeX - 1; x <= safeX + 1; x++) cells[x][safeY] = fallback(x, safeY); }
    }

    private Cell fallback(int x, int y) {
        return new Cell(x, y, Biome.GLASSLAND, EnumSet.of(Resource.FOOD, Resource.ORE), 50, 50, 55, 78);
    }

    private Biome biome(int elevation, int moisture, int temperature, int x, int y) {
        if ((x == 0 || y == 0 || x == width - 1 || y == height - 1)
            && hash(seed, x, y, 31) % 100 < 58) return Biome.SHIMMER_COAST;
        if (elevation < 18) return Biome.SHIMMER_COAST;
        if (elevation > 76) return Biome.BASALT_RIDGES;
        if (temperature < 32 && moisture > 46) return Biome.FROST_MARSH;
        if (moisture < 27 && temperature > 57) return Biome.ASH_DUNES;
        if (moisture > 58) return Biome.AURORA_WOODS;
        return Biome.GLASSLAND;
    }

    private EnumSet<Resource> resources(Biome biome, int elevation, int moisture, int x, int y) {
        EnumSet<Resource> out = EnumSet.noneOf(Resource.class);
        switch (biome) {
            case AURORA_WOODS -> { out.add(Resource.TIMBER); out.add(Resource.FOOD); }
            case GLASSLAND -> out.add(Resource.FOOD);
            case ASH_DUNES -> out.add(Resource.CRYSTAL);
            case FROST_MARSH -> { out.add(Resource.WATER); out.add(Resource.FOOD); }
            case BASALT_RIDGES -> { out.add(Resource.ORE); out.add(Resource.CRYSTAL); }
            case SHIMMER_COAST -> out.add(Resource.WATER);
        }
        // These extra rolls use their own salts, so they vary independently. Adding a resource the
        // biome already gave changes nothing, because the set holds each value once.
        if (elevation > 58 && hash(seed, x, y, 73) % 100 < 42) out.add(Resource.ORE);
        if (moisture > 45 && hash(seed, x, y, 97) % 100 < 38) out.add(Resource.WATER);
        if (hash(seed, x, y, 131) % 100 < 16) out.add(Resource.CRYSTAL);
        return out;
    }

    public Cell cell(int x, int y) {
        if (!inside(x, y)) throw new IndexOutOfBoundsException(x + "," + y);
        return cells[x][y];
    }

    public boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < width && y < height; }

    public List<Cell> validLandingSites() {
        ArrayList<Cell> valid = new ArrayList<>();
        // Sites are listed row by row, y first and then x. The returned list cannot be modified.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) if (cells[x][y] != null && cells[x][y].canLand()) valid.add(cells[x][y]);
        return Collections.unmodifiableList(valid);
    }

    public Cell bestLandingSite() {
        Cell best = null;
        // The strict comparison keeps the earliest cell in row order when suitability ties. The
        // result is null only for an empty list.
        for (Cell cell : validLandingSites()) if (best == null || cell.suitability > best.suitability) best = cell;
        return best;
    }

    // Weighted 3x3 average of hashed values: centre 4, edges 2, corners 1.
    private int field(long salt, int x, int y) {
        int total = 0; int weight = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            // The weights sum to 16 (4 + 4×2 + 4×1). Since each hashed sample is 0 to 100, the
            // average stays 0 to 100.
            int local = (dx == 0 && dy == 0) ? 4 : (dx == 0 || dy == 0 ? 2 : 1);
            // Neighbours outside the grid are still hashed, so edge cells are averaged over a full
            // 3x3 block. The hash is non-negative, so % 101 never goes below zero.
            total += (int)(hash(salt, x + dx, y + dy, 17) % 101) * local;
            weight += local;
        }
        return total / weight;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    static long hash(long seed, int x, int y, int salt) {
        // The coordinates and salt are mixed into the seed, then three xor-shift-and-multiply
        // rounds spread the bits.
        long z = seed + (x * 73856093L + y * 19349663L + salt) * -7046029254386353131L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        // Masking with Long.MAX_VALUE clears the sign bit, so callers can take % without getting
        // negative results.
        return (z ^ (z >>> 31)) & Long.MAX_VALUE;
    }
}
