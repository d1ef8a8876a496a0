/*
 * Holds the colony screen's interface selections: which panel is open, the current order, the
 * designation mode, the build category and item, the selected colonist, and a toast message with
 * its countdown. Three colonist profiles and seven build items are fixed when the object is
 * created. announce starts a toast timer and update counts it down to zero. The lookups clamp or
 * filter, so they return fresh results without changing the built-in tables.
 */
package space.alvania.starfallhaven;

import java.util.ArrayList;

final class ColonyUiState {
    enum Panel { NONE, ORDERS, ARCHITECT, WORK }
    enum Order { INSPECT, GATHER, HAUL, MOVE, ATTACK }
    enum DesignateMode { NONE, HARVEST, HAUL, BUILD }
    enum BuildCategory { STRUCTURE, FURNITURE, ZONES, PRODUCTION }

    /**
     * Per-colonist display data; skills and priorities run parallel to skillNames, so index 0 is
     * Build and index 3 is Guard. Every profile starts with priority 2 on each skill and
     * undrafted, and keeps the passed traits and skills arrays by reference.
     */
    static final class Profile {
        final String callSign;
        final String role;
        final String[] traits;
        final int[] skills;
        final String[] skillNames = { "Build", "Harvest", "Research", "Guard" };
        final int[] priorities = { 2, 2, 2, 2 };
        boolean drafted;

        Profile(String name, String role, String[] traits, int[] skills) {
            this.callSign = name;
            this.role = role;
            this.traits = traits;
            this.skills = skills;
        }
    }

    /**
     * One placeable entry: its id, label, hint, category and its cost in wood, stone and crystal.
     */
    static final class BuildItem {
        final String id; final String name; final String detail; final BuildCategory category;
        final int wood, stone, crystal;
        BuildItem(String i, String n, String d, BuildCategory c, int w, int s, int cr) {
            id = i; name = n; detail = d; category = c; wood = w; stone = s; crystal = cr;
        }
        /**
         * Lists only the non-zero amounts in wood, stone, crystal order, so the beacon's 30, 20
         * and 12 give "30w 20s 12c" and the bed gives "8w".
         */
        String cost() {
            StringBuilder b = new StringBuilder();
            if (wood > 0) b.append(wood).append("w ");
            if (stone > 0) b.append(stone).append("s ");
            if (crystal > 0) b.append(crystal).append("c");
            // trim drops the trailing space left when crystal is zero, e.g. the door's "5w 1s "
            // becomes "5w 1s".
            return b.toString().trim();
        }
    }

    /**
     * Skill values follow the skillNames order, so Taro's leading 4 is his Build skill.
     */
    final Profile[] profiles = {
        new Profile("Mira", "Trail medic", new String[] { "Steady", "Kind" }, new int[] { 2, 3, 1, 2 }),
        new Profile("Taro", "Habitat smith", new String[] { "Inventive", "Restless" }, new int[] { 4, 2, 2, 2 }),
        new Profile("Sol", "Signal keeper", new String[] { "Watchful", "Bright" }, new int[] { 2, 2, 4, 3 }),
    };
    final BuildItem[] buildItems = {
        new BuildItem("barrier", "Glow barrier", "Drag a straight barrier run", BuildCategory.STRUCTURE, 4, 2, 0),
        new BuildItem("door", "Sealed door", "Drag a straight doorway run", BuildCategory.STRUCTURE, 5, 1, 0),
        new BuildItem("floor", "Haven floor", "Drag to mark a floor area", BuildCategory.STRUCTURE, 2, 0, 0),
        new BuildItem("bed", "Rest cradle", "Restores a settler", BuildCategory.FURNITURE, 8, 0, 0),
        new BuildItem("storage", "Supply field", "Designate a storage zone", BuildCategory.ZONES, 0, 0, 0),
        new BuildItem("beacon", "Star beacon", "Long-range rescue signal", BuildCategory.PRODUCTION, 30, 20, 12),
        new BuildItem("workbench", "Field bench", "Craft colony equipment", BuildCategory.PRODUCTION, 12, 6, 2),
    };

    Panel panel = Panel.NONE;
    Order order = Order.INSPECT;
    DesignateMode designateMode = DesignateMode.NONE;
    BuildCategory category = BuildCategory.STRUCTURE;
    BuildItem selectedBuild;
    /**
     * Index into profiles, read through profile() so it is clamped on use.
     */
    int selectedColonist = 0;
    float toastSeconds;
    String toast = "";

    /**
     * Clamps an out-of-range index to the nearest end, so -1 gives Mira and 7 gives Sol.
     */
    Profile profile(int index) { return profiles[Math.max(0, Math.min(index, profiles.length - 1))]; }

    void announce(String message) { toast = message; toastSeconds = 3.2f; }

    void update(float seconds) { toastSeconds = Math.max(0f, toastSeconds - seconds); }

    /**
     * Steps the priority 0, 1, 2, 3, 4 and wraps back to 0. The colonist index is clamped, but
     * skill is used directly as an array index and must be 0 to 3.
     */
    void cyclePriority(int colonist, int skill) {
        Profile profile = profile(colonist);
        profile.priorities[skill] = profile.priorities[skill] >= 4 ? 0 : profile.priorities[skill] + 1;
    }

    /**
     * Walks buildItems in declaration order and returns a new array on each call, e.g. STRUCTURE
     * gives barrier, door and floor; a category with no items yields an empty array.
     */
    BuildItem[] items(BuildCategory category) {
        ArrayList<BuildItem> filtered = new ArrayList<BuildItem>();
        for (BuildItem item : buildItems) if (item.category == category) filtered.add(item);
        return filtered.toArray(new BuildItem[filtered.size()]);
    }
}
