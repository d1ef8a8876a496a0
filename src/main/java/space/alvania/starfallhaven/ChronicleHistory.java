package space.alvania.starfallhaven;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Event ledger used as director input. */
public final class ChronicleHistory {

  public static final class Entry {
    public final int day;
    public final String incidentId;
    public final long selectionSeed;
    public final String headline;
    public final String story;
    public final String tone;
    public final String source;
    public final int tensionAfter;

    public Entry(int day, String incidentId, long selectionSeed, int tensionAfter,
        String headline) {
      this(day, incidentId, selectionSeed, tensionAfter, headline, "", "quiet", "LOCAL");
    }

    public Entry(int day, String incidentId, long selectionSeed, int tensionAfter,
        String headline, String story, String tone, String source) {
      if (day < 1) throw new IllegalArgumentException("day must be positive");
      if (incidentId == null || incidentId.trim().isEmpty()) {
        throw new IllegalArgumentException("incidentId required");
      }
      this.day = day; this.incidentId = incidentId; this.selectionSeed = selectionSeed;
      this.tensionAfter = clamp(tensionAfter, 0, 100);
      this.headline = bounded(headline, 120); this.story = bounded(story, 1200);
      this.tone = bounded(tone, 48);
      this.source = "GROK".equals(source) ? "GROK" : "LOCAL";
    }
  }

  private final List<Entry> entries = new ArrayList<>();

  public ChronicleHistory() { }

  public ChronicleHistory(List<Entry> entries) {
    if (entries != null) for (Entry entry : entries) if (entry != null) this.entries.add(entry);
  }

  public void add(Entry entry) {
    if (entry == null) throw new IllegalArgumentException("entry required");
    entries.add(entry);
  }

  /** Replaces the narrative text of the newest entry with the given selection seed. */
  public boolean replaceNarrative(long selectionSeed, String headline, String story,
      String tone, String source) {
    for (int i = entries.size() - 1; i >= 0; i--) {
      Entry old = entries.get(i);
      if (old.selectionSeed == selectionSeed) {
        entries.set(i, new Entry(old.day, old.incidentId, old.selectionSeed,
            old.tensionAfter, headline, story, tone, source));
        return true;
      }
    }
    return false;
  }

  public boolean replaceNarrative(int day, String incidentId, long fallbackSeed,
      String headline, String story, String tone, String source) {
    if (replaceNarrative(fallbackSeed, headline, story, tone, source)) return true;
    for (int i = entries.size() - 1; i >= 0; i--) {
      Entry old = entries.get(i);
      if (old.day == day && old.incidentId.equals(incidentId)) {
        entries.set(i, new Entry(old.day, old.incidentId, old.selectionSeed,
            old.tensionAfter, headline, story, tone, source));
        return true;
      }
    }
    return false;
  }

  public int lastDay(String incidentId) {
    for (int i = entries.size() - 1; i >= 0; i--) {
      Entry entry = entries.get(i);
      if (entry.incidentId.equals(incidentId)) return entry.day;
    }
    return Integer.MIN_VALUE;
  }

  public Entry last() {
    return entries.isEmpty() ? null : entries.get(entries.size() - 1);
  }

  public int size() { return entries.size(); }

  public List<Entry> entries() {
    return Collections.unmodifiableList(new ArrayList<>(entries));
  }

  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static String bounded(String value, int maximum) {
    if (value == null) return "";
    String cleaned = value.replace('\u0000', ' ').trim();
    return cleaned.length() <= maximum ? cleaned : cleaned.substring(0, maximum).trim();
  }
}
