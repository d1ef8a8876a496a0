/*
 * Groups the colony simulation's shared data types and enums under one holder that cannot be
 * instantiated. The nested classes are plain records with public fields. Some fields are final
 * identity or position values; others are mutable progress, ownership or timing values that other
 * code updates in place. Only StockpileZone has logic: a point-in-area test and a resource-type
 * filter.
 */
package space.alvania.starfallhaven;

import java.util.EnumSet;

/**
 * Colony-sim vocabulary: needs, skills, traits, jobs, moods, injuries,
 * room scoring, resources, production, and combat.
 */
public final class ColonySystems {
  /**
   * The private constructor blocks instantiation, so the class acts only as a namespace.
   */
  private ColonySystems() {}

  public static final class RoomStats {
    public final boolean enclosed;
    public final int area;
    public final int beds;
    public final float comfort;
    public RoomStats(boolean enclosed, int area, int beds, float comfort) {
      this.enclosed = enclosed; this.area = area; this.beds = beds; this.comfort = comfort;
    }
  }

  /**
   * remaining starts at the requested amount and workDone at 0; both are mutable progress
   * counters.
   */
  public static final class ProductionJob {
    public final long id; public final long benchId; public final Recipe recipe;
    public int remaining; public float workDone;
    public ProductionJob(long id, long benchId, Recipe recipe, int amount) {
      this.id = id; this.benchId = benchId; this.recipe = recipe; this.remaining = amount;
    }
  }

  public static final class ResourcePile {
    public final long id; public final ResourceType type;
    /**
     * amount, position, reservedBy and stored are writable. reservedBy starts null and stored
     * starts false.
     */
    public int amount; public float x; public float y; public String reservedBy; public boolean stored;
    public ResourcePile(long id, ResourceType type, int amount, float x, float y) {
      this.id = id; this.type = type; this.amount = amount; this.x = x; this.y = y;
    }
  }

  public static final class StockpileZone {
    public final long id; public final int x; public final int y; public final int width; public final int height;
    public final EnumSet<ResourceType> allowed;
    public StockpileZone(long id, int x, int y, int width, int height, EnumSet<ResourceType> allowed) {
      this.id = id; this.x = x; this.y = y; this.width = width; this.height = height;
      // A null or empty set becomes an empty set, so the zone accepts nothing. Otherwise the set
      // is copied, so later changes to the caller's set do not affect the zone.
      this.allowed = allowed == null || allowed.isEmpty()
          ? EnumSet.noneOf(ResourceType.class) : EnumSet.copyOf(allowed);
    }
    /**
     * Bounds are half-open: a zone at x 2 with width 3 covers 2.0 <= px < 5.0, so two adjacent
     * zones never both claim an edge point.
     */
    public boolean contains(float px, float py) {
      return px >= x && py >= y && px < x + width && py < y + height;
    }
    public boolean accepts(ResourceType type) { return allowed.contains(type); }
  }

  public static final class Bed {
    public final long id; public final int x; public final int y; public String ownerId;
    public Bed(long id, int x, int y) { this.id = id; this.x = x; this.y = y; }
  }

  public static final class Blueprint {
    public final long id; public final StructureType type; public final int x; public final int y;
    /**
     * The constructor sets neither workDone nor complete; they start at 0 and false.
     */
    public final float workRequired; public float workDone; public boolean complete;
    public Blueprint(long id, StructureType type, int x, int y, float workRequired) {
      this.id = id; this.type = type; this.x = x; this.y = y; this.workRequired = workRequired;
    }
  }

  public static final class Thought {
    /**
     * moodEffect and secondsLeft are writable, while label stays fixed.
     */
    public final String label; public float moodEffect; public float secondsLeft;
    public Thought(String label, float moodEffect, float secondsLeft) {
      this.label = label; this.moodEffect = moodEffect; this.secondsLeft = secondsLeft;
    }
  }

  public static final class Injury {
    /**
     * severity and bleedPerSecond are writable, while label stays fixed.
     */
    public final String label; public float severity; public float bleedPerSecond;
    public Injury(String label, float severity, float bleedPerSecond) {
      this.label = label; this.severity = severity; this.bleedPerSecond = bleedPerSecond;
    }
  }

  public enum Need { NOURISHMENT, REST, COMFORT, SAFETY }
  public enum Skill { BUILD, GATHER, CRAFT, COMBAT, MEDIC, HAUL }
  public enum Trait { STAR_LISTENER, STEADY_HANDS, NIGHT_OWL, KINDLED_SPIRIT, IRON_WILL, QUICK_STUDY }
  public enum ResourceType { WOOD, STONE, FOOD, CRYSTAL, COMPONENT }
  public enum StructureType { WALL, DOOR, BED, FABRICATOR }
  public enum Recipe { NUTRIENT_PACK, RESONANT_COMPONENT }
  public enum WorkType { EMERGENCY, REST, CONSTRUCT, HAUL, CRAFT, GATHER }
  public enum OrderType { NONE, MOVE, ATTACK }
}
