/*
 * Picks one incident per call from a fixed table, deterministically, using a world snapshot and
 * the event history. select drops the incidents that eligible rules out: those on cooldown in the
 * history, those below their minimum day, food, settlers or relations, and those failing a
 * per-incident rule. It scores each remaining incident with weight and falls back to a lone
 * QUIET_DAY if none remain. A seed built from the world seed, the day and the history length draws
 * a weighted ticket. The same seed sets the small variance in the resulting Consequence, and the
 * outcome feeds a NarrativePrompt. The director holds no state, so equal inputs yield equal
 * outcomes.
 */
package space.alvania.starfallhaven;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic event director.  It selects bounded consequences from
 * seed + world condition + history.
 */
public final class ChronicleDirector {

  /**
   * Constant arguments follow the constructor order: id, cooldown, base weight, minimum day, food,
   * settlers, relations and standing, then component, mood and tension deltas, headline and
   * synopsis. Declaration order is also the order in which select accumulates weights, so
   * reordering constants changes which incident a given ticket picks.
   */
  public enum Incident {
    AURORA_BLOOM("aurora-bloom", 5, 16, 1, 0, 0, 0, 0, 0, 5, -4,
        "Aurora Bloom", "Colored currents kindle a calm harvest over the haven."),
    SALVAGE_POD("salvage-pod", 4, 14, 1, 0, 0, 0, 0, 3, 0, 1,
        "Salvage Pod", "A weathered cargo shell settles beyond the perimeter."),
    CROP_BLIGHT("crop-blight", 5, 10, 3, 8, 0, 0, 0, 0, -5, 6,
        "Crop Blight", "A silver mold reaches the stored produce."),
    CRYSTAL_STORM("crystal-storm", 6, 8, 4, 0, 0, 0, 0, 2, -2, 10,
        "Crystal Storm", "Sharp luminous weather scours the haven rim."),
    REFUGEES("refugees", 8, 8, 5, 12, 3, 0, 0, 0, -4, 2,
        "Wayfarers at the Gate", "Displaced wayfarers ask to share the haven."),
    TRADE_OPPORTUNITY("trade-opportunity", 4, 12, 3, 0, 0, 2, -24, 2, 2, -3,
        "Passing Exchange", "A neighbor offers a brief exchange window."),
    SICKNESS("sickness", 6, 9, 4, 0, 2, 0, 0, 0, -6, 7,
        "Haven Fever", "A brief fever moves through the sleeping quarters."),
    HOSTILE_PROBE("hostile-probe", 7, 7, 5, 0, 2, 12, -100, 0, -4, 12,
        "Distant Probe", "Unknown watchers test the haven's response."),
    RELATIONSHIP_DELEGATION("relationship-delegation", 7, 9, 4, 0, 2, 1, -14, 0, 4, -5,
        "Neighbor Delegation", "A neighboring delegation arrives to renew ties."),
    QUIET_DAY("quiet-day", 2, 11, 1, 0, 1, 0, -100, 0, 3, -8,
        "Quiet Orbit", "Routine work and shared meals steady the haven.");

    public final String id;
    public final int cooldownDays;
    public final int baseWeight;
    public final int minimumDay;
    public final int minimumFood;
    public final int minimumSettlers;
    public final int minimumRelations;
    /**
     * Only TRADE_OPPORTUNITY and RELATIONSHIP_DELEGATION check this value; eligible does not read
     * the -100 given to the other incidents.
     */
    public final int minimumStanding;
    /**
     * Only the salvage and trade consequences read componentDelta, while moodDelta and
     * tensionDelta pass unchanged into every Consequence.
     */
    public final int componentDelta;
    public final int moodDelta;
    public final int tensionDelta;
    public final String headline;
    public final String synopsis;

    Incident(String id, int cooldownDays, int baseWeight, int minimumDay, int minimumFood,
        int minimumSettlers, int minimumRelations, int minimumStanding, int componentDelta,
        int moodDelta, int tensionDelta, String headline, String synopsis) {
      this.id = id; this.cooldownDays = cooldownDays; this.baseWeight = baseWeight;
      this.minimumDay = minimumDay; this.minimumFood = minimumFood;
      this.minimumSettlers = minimumSettlers; this.minimumRelations = minimumRelations;
      this.minimumStanding = minimumStanding; this.componentDelta = componentDelta;
      this.moodDelta = moodDelta; this.tensionDelta = tensionDelta;
      this.headline = headline; this.synopsis = synopsis;
    }
  }

  /**
   * Inputs are normalised on construction so later checks can rely on ranges: day is at least 1,
   * counts are at least 0, standing lies in -100..100, and threat and tension lie in 0..100. For
   * example, a standing of -150 is stored as -100.
   */
  public static final class Snapshot {
    public final long worldSeed;
    public final int day;
    public final int wood;
    public final int stone;
    public final int food;
    public final int crystal;
    public final int components;
    public final int settlers;
    public final int livingSettlers;
    public final int knownRelations;
    public final int friendlyRelations;
    public final int hostileRelations;
    public final int bestStanding;
    public final int threat;
    public final int tension;

    public Snapshot(long worldSeed, int day, int wood, int stone, int food, int crystal,
        int components, int settlers, int livingSettlers, int knownRelations,
        int friendlyRelations, int hostileRelations, int bestStanding, int threat,
        int tension) {
      this.worldSeed = worldSeed;
      this.day = Math.max(1, day);
      this.wood = Math.max(0, wood);
      this.stone = Math.max(0, stone);
      this.food = Math.max(0, food);
      this.crystal = Math.max(0, crystal);
      this.components = Math.max(0, components);
      this.settlers = Math.max(0, settlers);
      this.livingSettlers = Math.max(0, livingSettlers);
      this.knownRelations = Math.max(0, knownRelations);
      this.friendlyRelations = Math.max(0, friendlyRelations);
      this.hostileRelations = Math.max(0, hostileRelations);
      this.bestStanding = clamp(bestStanding, -100, 100);
      this.threat = clamp(threat, 0, 100);
      this.tension = clamp(tension, 0, 100);
    }
  }

  /**
   * Holds the signed changes an incident applies. Each stone, food and crystal loss is capped by
   * the snapshot's stock of that resource.
   */
  public static final class Consequence {
    public final int woodDelta;
    public final int stoneDelta;
    public final int foodDelta;
    public final int crystalDelta;
    public final int componentDelta;
    public final int moodDelta;
    public final int threatDelta;
    public final int tensionDelta;

    public Consequence(int woodDelta, int stoneDelta, int foodDelta, int crystalDelta,
        int componentDelta, int moodDelta, int threatDelta, int tensionDelta) {
      this.woodDelta = woodDelta; this.stoneDelta = stoneDelta;
      this.foodDelta = foodDelta; this.crystalDelta = crystalDelta;
      this.componentDelta = componentDelta; this.moodDelta = moodDelta;
      this.threatDelta = threatDelta; this.tensionDelta = tensionDelta;
    }
  }

  /**
   * Carries only the selected incident's texts, a fixed tone and an unmodifiable list of
   * "name=value" facts, such as "foodDelta=-4", for the day, the living-settler count and four
   * deltas.
   */
  public static final class NarrativePrompt {
    public final String promptVersion = "starfall-chronicle-1";
    public final String incidentId;
    public final String headline;
    public final String synopsis;
    public final String tone;
    public final int day;
    public final int settlers;
    public final int tension;
    public final List<String> permittedFacts;

    NarrativePrompt(Incident incident, Snapshot snapshot, Consequence consequence) {
      incidentId = incident.id;
      headline = incident.headline;
      synopsis = incident.synopsis;
      tone = "hopeful frontier chronicle; concise; original setting terms only";
      day = snapshot.day;
      // The count comes from livingSettlers, not from the snapshot's settlers total.
      settlers = snapshot.livingSettlers;
      tension = snapshot.tension;
      List<String> facts = new ArrayList<>();
      facts.add("day=" + day);
      facts.add("livingSettlers=" + settlers);
      facts.add("foodDelta=" + consequence.foodDelta);
      facts.add("componentDelta=" + consequence.componentDelta);
      facts.add("moodDelta=" + consequence.moodDelta);
      facts.add("tensionDelta=" + consequence.tensionDelta);
      permittedFacts = Collections.unmodifiableList(facts);
    }
  }

  public static final class Outcome {
    public final Incident incident;
    public final long selectionSeed;
    public final Consequence consequence;
    public final NarrativePrompt prompt;
    public final Map<Incident, Integer> eligibleWeights;

    Outcome(Incident incident, long selectionSeed, Consequence consequence,
        NarrativePrompt prompt, Map<Incident, Integer> eligibleWeights) {
      this.incident = incident; this.selectionSeed = selectionSeed;
      this.consequence = consequence; this.prompt = prompt;
      // The weights are copied into a new map, so later edits to the map built in select do not
      // reach the outcome.
      this.eligibleWeights = Collections.unmodifiableMap(
          new EnumMap<Incident, Integer>(eligibleWeights));
    }
  }

  /**
   * Throws on a null snapshot and treats a null history as empty.
   */
  public Outcome select(Snapshot snapshot, ChronicleHistory history) {
    if (snapshot == null) throw new IllegalArgumentException("snapshot required");
    ChronicleHistory safeHistory = history == null ? new ChronicleHistory() : history;
    EnumMap<Incident, Integer> weights = new EnumMap<Incident, Integer>(Incident.class);
    int total = 0;
    for (Incident incident : Incident.values()) {
      if (!eligible(incident, snapshot, safeHistory)) continue;
      int weight = weight(incident, snapshot);
      if (weight <= 0) continue;
      weights.put(incident, weight); total += weight;
    }
    // Because weight() returns at least 1, total is zero only when no incident passed eligible;
    // then QUIET_DAY alone, with weight 1, is chosen.
    if (total <= 0) { weights.clear(); weights.put(Incident.QUIET_DAY, 1); total = 1; }

    // Including the history length means a second selection on the same day, made after an entry
    // is added, draws a different seed. The int day is widened to long by the multiplication
    // before the XOR.
    long seed = mix(snapshot.worldSeed
        ^ (snapshot.day * 0x9E3779B97F4A7C15L)
        ^ safeHistory.size());
    // remainderUnsigned keeps the ticket in 0..total-1 even when the mixed value is negative as a
    // signed long. Mixing once more keeps the ticket apart from the stored selectionSeed.
    int ticket = (int) Long.remainderUnsigned(mix(seed), total);
    Incident selected = Incident.QUIET_DAY;
    int cursor = 0;
    // Walks the weights in declaration order with a running sum. With AURORA_BLOOM 6, SALVAGE_POD
    // 22 and QUIET_DAY 13, total is 41, and ticket 10 passes cursor 6, stops at 28 and picks
    // SALVAGE_POD.
    for (Incident incident : Incident.values()) {
      Integer weight = weights.get(incident);
      if (weight == null) continue;
      cursor += weight;
      if (ticket < cursor) { selected = incident; break; }
    }
    // The variance comes from seed, not from the ticket.
    Consequence consequence = consequence(selected, snapshot, seed);
    return new Outcome(selected, seed, consequence,
        new NarrativePrompt(selected, snapshot, consequence), weights);
  }

  /**
   * Returns false for a null incident or snapshot, and counts a null history as empty.
   */
  public boolean eligible(Incident incident, Snapshot snapshot, ChronicleHistory history) {
    if (incident == null || snapshot == null) return false;
    ChronicleHistory safeHistory = history == null ? new ChronicleHistory() : history;
    int last = safeHistory.lastDay(incident.id);
    // The sentinel test comes first because day minus Integer.MIN_VALUE would overflow. For
    // example, an incident last seen on day 5 with cooldown 4 is blocked on days 6 to 8 and
    // allowed on day 9.
    if (last != Integer.MIN_VALUE && snapshot.day - last < incident.cooldownDays) return false;
    if (snapshot.day < incident.minimumDay || snapshot.food < incident.minimumFood
        || snapshot.livingSettlers < incident.minimumSettlers
        || snapshot.knownRelations < incident.minimumRelations) return false;
    // Trade needs at least one non-hostile relation, so 3 known relations that are all hostile are
    // rejected.
    if (incident == Incident.TRADE_OPPORTUNITY
        && snapshot.hostileRelations >= snapshot.knownRelations) return false;
    if ((incident == Incident.TRADE_OPPORTUNITY
        || incident == Incident.RELATIONSHIP_DELEGATION)
        && snapshot.bestStanding < incident.minimumStanding) return false;
    // A probe needs either a hostile relation or a threat of at least 45.
    if (incident == Incident.HOSTILE_PROBE
        && snapshot.hostileRelations == 0 && snapshot.threat < 45) return false;
    // Blight needs food of at least the larger of 8 and twice the living settlers, e.g. 12 for 6
    // settlers.
    if (incident == Incident.CROP_BLIGHT
        && snapshot.food < Math.max(incident.minimumFood, snapshot.livingSettlers * 2)) {
      return false;
    }
    // Refugees also need three food per living settler, e.g. 15 for 5 settlers.
    if (incident == Incident.REFUGEES && snapshot.food < snapshot.livingSettlers * 3) {
      return false;
    }
    // A storm is blocked only when there is no crystal and the day is before day 8.
    if (incident == Incident.CRYSTAL_STORM && snapshot.crystal == 0 && snapshot.day < 8) {
      return false;
    }
    return true;
  }

  /**
   * Adds a snapshot-driven bonus to the base weight and clamps the result to 1..40. Blight with
   * food 95 gets 10 + min(8, 9) = 18. A probe at threat 80 with 2 hostile relations gets 7 + 10 +
   * 12 = 29. Aurora at tension 15 gets 5 + 3 = 8.
   */
  private int weight(Incident incident, Snapshot snapshot) {
    int weight = incident.baseWeight;
    switch (incident) {
      case CROP_BLIGHT:
        weight += Math.min(8, snapshot.food / 10); break;
      case CRYSTAL_STORM:
        weight += snapshot.threat / 25 + snapshot.crystal / 5; break;
      case TRADE_OPPORTUNITY:
        weight += snapshot.friendlyRelations * 4 + snapshot.crystal / 8; break;
      case RELATIONSHIP_DELEGATION:
        weight += snapshot.friendlyRelations * 5
            + Math.max(0, snapshot.bestStanding) / 15; break;
      case SALVAGE_POD:
        // Salvage gets +8 while components are below 4.
        weight += snapshot.components >= 4 ? 0 : 8; break;
      case REFUGEES:
        weight += Math.max(0, snapshot.food - snapshot.livingSettlers * 3) / 8; break;
      case SICKNESS:
        weight += Math.max(0, snapshot.livingSettlers - 4) * 2; break;
      case HOSTILE_PROBE:
        weight += snapshot.threat / 8 + (snapshot.hostileRelations * 6); break;
      case AURORA_BLOOM:
        weight += Math.max(0, 45 - snapshot.tension) / 10; break;
      case QUIET_DAY:
        // Quiet days gain weight with tension and get +6 once threat exceeds 60.
        weight += snapshot.tension / 9 + (snapshot.threat > 60 ? 6 : 0); break;
    }
    return clamp(weight, 1, 40);
  }

  private Consequence consequence(Incident incident, Snapshot s, long seed) {
    // variance is 0, 1 or 2, drawn from the selection seed combined with the incident's ordinal.
    int variance = (int) Long.remainderUnsigned(mix(seed ^ incident.ordinal()), 3);
    switch (incident) {
      case AURORA_BLOOM:
        return new Consequence(0, 0, variance + 2, 1, 0, incident.moodDelta,
            0, incident.tensionDelta);
      case SALVAGE_POD:
        // Salvage gains 2 to 4 wood, 1 stone, 3 to 5 components and 1 threat.
        return new Consequence(variance + 2, 1, 0, 0, Math.min(5,
            incident.componentDelta + variance), incident.moodDelta,
            1, incident.tensionDelta);
      case CRYSTAL_STORM:
        // Stone loss is variance + 1 capped by the stored stone, and crystal gain is variance + 1.
        return new Consequence(0, -Math.min(s.stone, variance + 1), 0,
            Math.min(4, variance + 1), 0, incident.moodDelta,
            5, incident.tensionDelta);
      // Blight loses 4, 6 or 8 food, capped by the stored food.
      case CROP_BLIGHT:
        return new Consequence(0, 0, -Math.min(s.food, 4 + variance * 2), 0, 0,
            incident.moodDelta, 0, incident.tensionDelta);
      case REFUGEES:
        return new Consequence(0, 0, -Math.min(s.food, 3 + variance), 0, 0,
            incident.moodDelta, 0, incident.tensionDelta);
      case TRADE_OPPORTUNITY:
        return new Consequence(1, 0, 2 + variance, -Math.min(s.crystal, 1),
            incident.componentDelta, incident.moodDelta, -2, incident.tensionDelta);
      case SICKNESS:
        return new Consequence(0, 0, -Math.min(s.food, 1 + variance), 0,
            0, incident.moodDelta, 1, incident.tensionDelta);
      case HOSTILE_PROBE:
        return new Consequence(0, -Math.min(s.stone, variance), 0,
            0, 0, incident.moodDelta, 8, incident.tensionDelta);
      case RELATIONSHIP_DELEGATION:
        return new Consequence(0, 0, -Math.min(s.food, 1), 0,
            0, incident.moodDelta, -3, incident.tensionDelta);
      // The default branch covers QUIET_DAY: only mood and tension change, and threat drops by 2.
      default:
        return new Consequence(0, 0, 0, 0, 0, incident.moodDelta,
            -2, incident.tensionDelta);
    }
  }

  /** Local text built from the selected incident's headline and synopsis. */
  public String offlineNarrative(Outcome outcome) {
    // A null outcome yields a fixed quiet line instead of throwing.
    if (outcome == null) return "The chronicle remains quiet.";
    return outcome.incident.headline + " — " + outcome.incident.synopsis;
  }

  /**
   * Snapshot also uses this method; if minimum exceeds maximum, the result is minimum.
   */
  static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Shifts, XORs and multiplications spread every input bit across the output, so nearby seeds
   * such as consecutive days give unrelated values. An input of 0 maps to 0.
   */
  static long mix(long value) {
    long z = value;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    return z ^ (z >>> 31);
  }
}
