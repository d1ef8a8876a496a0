/*
 * Draws the region screen and routes its taps. onDraw locks the shared GameWorld, draws the
 * header, then calls drawMap and drawSide. Those two methods rebuild every hit rectangle: the map
 * frame, the tabs, the land control, the family control and the per-row buttons. onTouchEvent
 * tests a tap against the rectangles from the last frame. A tap either changes view state (the
 * tab, the surveyed cell, the status line) or calls a GameWorld action, then invalidates so the
 * next frame shows the result. Sprites are decoded once in the constructor, and drawn discs
 * replace any sprite that failed to load.
 */
package space.alvania.starfallhaven;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Region and society screen: the landing region with the factions' settlements and the landing
 * marker, then caravans, aid and family plans. Hit rectangles are set while drawing, as in
 * HavenView, so they always match what is on screen.
 */
public final class RegionView extends View {
    /**
     * The index order matters: tab i selects the i-th content method in drawSide, and it pairs
     * with tabButtons[i].
     */
    private static final String[] TABS = { "SITE", "TRADE", "AID", "FAMILY" };

    /** What the activity implements for this screen. */
    public interface Host { void enterColony(GameWorld world); }

    /**
     * This paint is shared by all shapes and text. Helpers switch it back to FILL style and LEFT
     * alignment after use, because later draws assume those defaults.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filtering is off, so sprites scaled up keep hard pixel edges instead of blurring.
     */
    private final Paint pixel = new Paint();
    /**
     * The keys are "MAP", "SKIFF" and the relation enum names, and drawSprite looks sprites up by
     * those same keys.
     */
    private final Map<String, Bitmap> sprites = new HashMap<>();
    private final GameWorld world;
    private final Host host;
    /**
     * Rebuilt in each drawMap call; onTouchEvent divides tap offsets from its corner by cell to
     * find the tapped cell.
     */
    private final RectF mapFrame = new RectF();
    private final RectF landButton = new RectF();
    private final RectF familyButton = new RectF();
    private final RectF[] tabButtons = { new RectF(), new RectF(), new RectF(), new RectF() };
    /** Row buttons of the trade and aid lists, laid out each frame with the action each takes. */
    private final List<RectF> rowButtons = new ArrayList<>();
    /**
     * This list runs parallel to rowButtons: entry i of each belongs to the same row, and onDraw
     * clears both lists together.
     */
    private final List<Runnable> rowActions = new ArrayList<>();
    /**
     * A surveyX of -1 means no cell has been surveyed yet. survey always sets both coordinates
     * together, so checks test only surveyX.
     */
    private int tab, surveyX = -1, surveyY = -1;
    /**
     * These are pixel margins from onApplyWindowInsets and stay 0 until the first insets arrive.
     */
    private int safeLeft, safeTop, safeRight, safeBottom;
    /**
     * density is the pixel size of one dp for the current frame. cell is the pixel side of one map
     * cell and never drops below 1, so the tap division in onTouchEvent never divides by zero.
     */
    private float density = 1, cell = 1;
    private String status;

    public RegionView(Context context, GameWorld world, Host host) {
        super(context); this.world = world; this.host = host;
        pixel.setFilterBitmap(false); setFocusable(true);
        // A world loaded with its landing already confirmed opens with the post-landing message.
        status = world.landingSiteConfirmed ? "The haven stands here: trade, aid and family plans are open"
                : "Tap a cell to survey it, then LAND HERE";
        load("MAP", AssetCatalog.REGION_MAP); load("SKIFF", AssetCatalog.TRADE_SKIFF);
        // Settlement art is keyed by relation name, so drawSprite can be passed
        // faction.relation().name() directly.
        load(FactionSimulation.Relation.FRIENDLY.name(), AssetCatalog.SETTLEMENT_FRIENDLY);
        load(FactionSimulation.Relation.NEUTRAL.name(), AssetCatalog.SETTLEMENT_NEUTRAL);
        load(FactionSimulation.Relation.HOSTILE.name(), AssetCatalog.SETTLEMENT_HOSTILE);
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // On API 30 and later, system bars and display cutout are combined into one Insets;
        // earlier versions read only the system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            safeLeft = bars.left; safeTop = bars.top; safeRight = bars.right; safeBottom = bars.bottom;
        } else { safeLeft = insets.getSystemWindowInsetLeft(); safeTop = insets.getSystemWindowInsetTop(); safeRight = insets.getSystemWindowInsetRight(); safeBottom = insets.getSystemWindowInsetBottom(); }
        // Invalidates so the next frame lays out again with the new margins.
        invalidate(); return insets;
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Holds the world's monitor for the whole frame, so code synchronized on the same object
        // cannot change it partway through a draw.
        synchronized (world) {
            // The scale depends on view size, safe margins and display density, and every dp()
            // call in this frame uses it.
            density = HavenHudLayout.calculate(getWidth(), getHeight(), safeLeft, safeTop, safeRight, safeBottom,
                    getResources().getDisplayMetrics().density).scale;
            // Clears last frame's row hits and the family control, so a button drawn only on
            // another tab cannot fire from a stale rectangle.
            c.drawColor(Color.rgb(8,15,23)); rowButtons.clear(); rowActions.clear(); familyButton.setEmpty();
            text(c, "REGION SURVEY", safeLeft + dp(10), safeTop + dp(24), dp(16), HavenView.CYAN, Paint.Align.LEFT, true);
            // The status line starts 170dp from the left edge, after the title.
            text(c, status, safeLeft + dp(170), safeTop + dp(23), dp(12), HavenView.INK, Paint.Align.LEFT, false);
            text(c, "DAY " + world.day + "   FOOD " + world.food + "   CRYSTAL " + world.crystal,
                    getWidth() - safeRight - dp(10), safeTop + dp(23), dp(12), HavenView.MUTED, Paint.Align.RIGHT, true);
            // drawMap must run first, because drawSide places its panel from mapFrame.right.
            drawMap(c); drawSide(c);
        }
    }

    /**
     * Biome colours fill each cell over the region backdrop, cells that cannot land are dimmed,
     * and one dot a resource sits along the cell's top edge.
     */
    private void drawMap(Canvas c) {
        RegionalMap map = world.regionalMap;
        float left = safeLeft + dp(8), top = safeTop + dp(36);
        // The map may use 58% of the width right of its margin. Its height leaves 30dp at the
        // bottom for the legend.
        float width = (getWidth() - safeRight - left) * 0.58f, height = getHeight() - safeBottom - dp(30) - top;
        // Taking the smaller fit keeps cells square and the whole grid visible. For example, 520
        // by 300 pixels for a 40 by 20 map gives min(13, 15) = 13 pixels per cell.
        cell = Math.max(1, Math.min(width / map.width, height / map.height));
        // The frame covers the cells exactly, so it can be smaller than the space available.
        mapFrame.set(left, top, left + cell * map.width, top + cell * map.height);
        Bitmap backdrop = sprites.get("MAP");
        // The backdrop is stretched to the frame. Without it only the cell colours show.
        if (backdrop != null) c.drawBitmap(backdrop, null, mapFrame, pixel);
        for (int x = 0; x < map.width; x++) for (int y = 0; y < map.height; y++) {
            RegionalMap.Cell here = map.cell(x, y);
            float l = mapFrame.left + x * cell, t = mapFrame.top + y * cell;
            // Each cell is inset by 1 pixel on every side, leaving a thin line of backdrop between
            // cells.
            paint.setColor(biomeColor(here.biome)); c.drawRect(l + 1, t + 1, l + cell - 1, t + cell - 1, paint);
            // A translucent black (alpha 140) layer over the biome colour marks a cell that cannot
            // land.
            if (!here.canLand()) { paint.setColor(Color.argb(140, 0, 0, 0)); c.drawRect(l + 1, t + 1, l + cell - 1, t + cell - 1, paint); }
            int i = 0;
            for (RegionalMap.Resource resource : here.resources) {
                // Dots step 0.16 cell across from 0.18, so the first three sit at 0.18, 0.34 and
                // 0.50 of the cell width.
                paint.setColor(resourceColor(resource)); c.drawCircle(l + cell * (.18f + i++ * .16f), t + cell * .18f, cell * .07f, paint);
            }
        }
        // Settlement sprites sit 0.5 across and 0.6 down their cell at 0.62 cell size. The key
        // follows the faction's current relation, so the art changes when relations change.
        for (FactionSimulation.Faction faction : world.factionSimulation.factions)
            for (FactionSimulation.Settlement settlement : faction.settlements)
                drawSprite(c, faction.relation().name(), mapFrame.left + (settlement.x + .5f) * cell,
                        mapFrame.top + (settlement.y + .6f) * cell, cell * .62f);
        // A null site means none is selected, and then no amber ring and cross are drawn.
        RegionalMap.Cell site = world.selectedLandingSite();
        if (site != null) {
            float cx = mapFrame.left + (site.x + .5f) * cell, cy = mapFrame.top + (site.y + .5f) * cell;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(HavenView.AMBER);
            c.drawCircle(cx, cy, cell * .42f, paint); c.drawLine(cx - cell * .2f, cy, cx + cell * .2f, cy, paint);
            c.drawLine(cx, cy - cell * .2f, cx, cy + cell * .2f, paint); paint.setStyle(Paint.Style.FILL);
        }
        // The survey outline is drawn after the landing marker, so it stays visible when both mark
        // the same cell.
        if (surveyX >= 0) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(HavenView.CYAN);
            c.drawRect(mapFrame.left + surveyX * cell, mapFrame.top + surveyY * cell,
                    mapFrame.left + (surveyX + 1) * cell, mapFrame.top + (surveyY + 1) * cell, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The legend sits 18dp below the map. Each entry advances 74dp, and the dimming note
        // follows the last one.
        float x = mapFrame.left, y = mapFrame.bottom + dp(18);
        for (RegionalMap.Resource resource : RegionalMap.Resource.values()) {
            paint.setColor(resourceColor(resource)); c.drawCircle(x + dp(5), y - dp(4), dp(4), paint);
            text(c, name(resource), x + dp(13), y, dp(11), HavenView.MUTED, Paint.Align.LEFT, false); x += dp(74);
        }
        text(c, "DIM: NO LANDING", x, y, dp(11), HavenView.MUTED, Paint.Align.LEFT, true);
    }

    private void drawSide(Canvas c) {
        // The panel fills the width to the right of the map after a 12dp gap, with its top level
        // with the map.
        float left = mapFrame.right + dp(12), right = getWidth() - safeRight - dp(8), top = mapFrame.top,
                bottom = getHeight() - safeBottom - dp(8);
        paint.setColor(HavenView.PANEL); c.drawRoundRect(left, top, right, bottom, dp(12), dp(12), paint);
        // 28dp is the 8dp padding on each side plus three 4dp gaps between the four tabs.
        float w = (right - left - dp(28)) / 4;
        for (int i = 0; i < 4; i++) {
            tabButtons[i].set(left + dp(8) + i * (w + dp(4)), top + dp(8), left + dp(8) + i * (w + dp(4)) + w, top + dp(40));
            drawNav(c, tabButtons[i], TABS[i], tab == i);
        }
        // The land control is pinned to the panel bottom and is 42dp tall.
        landButton.set(left + dp(8), bottom - dp(50), right - dp(8), bottom - dp(8));
        // It is highlighted until landing is confirmed, then becomes the way back to the colony.
        drawNav(c, landButton, world.landingSiteConfirmed ? "RETURN TO COLONY" : "LAND HERE", !world.landingSiteConfirmed);
        // end is the lowest baseline tab content may use, 8dp above the land control.
        float x = left + dp(14), y = top + dp(64), end = landButton.top - dp(8);
        // Any tab value other than 0, 1 or 2 falls through to the family list.
        if (tab == 0) drawSite(c, x, y);
        else if (tab == 1) drawTrade(c, x, y, right - dp(14), end);
        else if (tab == 2) drawAid(c, x, y, right - dp(14), end);
        else drawFamily(c, x, y, right - dp(14), end);
    }

    private void drawSite(Canvas c, float x, float y) {
        RegionalMap.Cell site = world.selectedLandingSite();
        // A surveyed cell takes precedence over the landing site. shown is null only when nothing
        // is surveyed and no site is selected.
        RegionalMap.Cell shown = surveyX >= 0 ? world.regionalMap.cell(surveyX, surveyY) : site;
        if (shown != null) {
            text(c, "CELL " + shown.x + ", " + shown.y + "  " + name(shown.biome), x, y, dp(14), HavenView.CYAN, Paint.Align.LEFT, true);
            text(c, "Suitability " + shown.suitability + " / 100  •  " + (shown.canLand() ? "landable" : "cannot land"),
                    x, y + dp(22), dp(12), shown.canLand() ? HavenView.INK : HavenView.AMBER, Paint.Align.LEFT, false);
            text(c, "Resources: " + resources(shown), x, y + dp(42), dp(12), HavenView.INK, Paint.Align.LEFT, false);
        }
        if (site != null) text(c, (world.landingSiteConfirmed ? "HAVEN AT " : "LANDER AT ") + site.x + ", " + site.y
                + "  " + name(site.biome), x, y + dp(72), dp(12), HavenView.AMBER, Paint.Align.LEFT, true);
        // The settlement list starts 100dp down and takes one 19dp line per settlement. This
        // method is given no lower limit.
        y += dp(100);
        for (FactionSimulation.Faction faction : world.factionSimulation.factions) {
            for (FactionSimulation.Settlement settlement : faction.settlements) {
                drawSprite(c, faction.relation().name(), x + dp(7), y - dp(4), dp(14));
                text(c, settlement.name + "  •  " + faction.name + "  •  " + faction.relation(), x + dp(20), y,
                        dp(11), HavenView.INK, Paint.Align.LEFT, false);
                y += dp(19);
            }
        }
    }

    /** One row a caravan, then one row an offer with its BUY button, while rows fit. */
    private void drawTrade(Canvas c, float x, float y, float right, float end) {
        if (world.society.caravans.isEmpty()) text(c, "No caravans in the region", x, y, dp(12), HavenView.MUTED, Paint.Align.LEFT, false);
        for (SocietySystems.Caravan caravan : world.society.caravans) {
            // Stops before a caravan header would start below end; the offer loop stops at end
            // too.
            if (y > end) return;
            drawSprite(c, "SKIFF", x + dp(9), y - dp(5), dp(18));
            text(c, factionName(caravan.factionId) + " skiff  •  leaves day " + caravan.departureDay, x + dp(24), y,
                    dp(12), HavenView.CYAN, Paint.Align.LEFT, true);
            y += dp(24);
            // Each offer row advances 24dp, and the check runs before the row is drawn.
            for (int i = 0; i < caravan.offers.size() && y <= end; i++, y += dp(24)) {
                SocietySystems.TradeOffer offer = caravan.offers.get(i);
                text(c, offer.resource + "  ×" + offer.quantity + "   " + offer.unitPrice + " crystal each", x + dp(8), y,
                        dp(12), HavenView.INK, Paint.Align.LEFT, false);
                // Only the caravan id and offer index are captured. buy looks them up again at tap
                // time, so an offer gone by then yields the "gone" message.
                final String caravanId = caravan.id; final int index = i;
                rowButton(c, right, y, "BUY", () -> buy(caravanId, index));
            }
        }
    }

    private void drawAid(Canvas c, float x, float y, float right, float end) {
        for (SocietySystems.Faction faction : world.society.factions) {
            if (y > end) return;
            text(c, faction.name, x, y, dp(12), HavenView.CYAN, Paint.Align.LEFT, true);
            text(c, faction.relation() + "  •  standing " + faction.reputation, x, y + dp(17), dp(11), HavenView.INK, Paint.Align.LEFT, false);
            // The button baseline is 8dp below the name, placing it between the name and relation
            // lines; each faction takes 44dp.
            rowButton(c, right, y + dp(8), "AID 5 FOOD", () -> aid(faction));
            y += dp(44);
        }
    }

    private void drawFamily(Canvas c, float x, float y, float right, float end) {
        SocietySystems.FamilyRegistry families = world.society.families;
        for (SocietySystems.Person person : families.people) {
            // Stops 44dp above end, reserving the 40dp family control and its gap.
            if (y > end - dp(44)) break;
            text(c, person.name + "  •  " + person.stage + (person.partnerId != null ? "  •  partnered" : ""), x, y,
                    dp(12), HavenView.INK, Paint.Align.LEFT, false);
            y += dp(19);
        }
        for (SocietySystems.Pregnancy pregnancy : families.pregnancies) {
            if (y > end - dp(44)) break;
            text(c, "Expecting  •  birth due day " + pregnancy.dueDay, x, y, dp(12), HavenView.AMBER, Paint.Align.LEFT, true);
            y += dp(19);
        }
        // This control is set only here. onDraw empties it every frame, so it can be hit only
        // while the FAMILY tab is shown.
        familyButton.set(x, end - dp(40), right, end);
        drawNav(c, familyButton, "PLAN A CHILD", false);
    }

    private void rowButton(Canvas c, float right, float baseline, String label, Runnable action) {
        // The button is 96dp wide and spans 17dp above to 5dp below the text baseline, matching a
        // 12dp text row.
        RectF button = new RectF(right - dp(96), baseline - dp(17), right, baseline + dp(5));
        drawNav(c, button, label, false); rowButtons.add(button); rowActions.add(action);
    }

    /** Every touch is handled on DOWN: the land control, then the map, then the panel. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Every event is claimed, but only DOWN acts, so a drag or lift never repeats an action.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        float x = e.getX(), y = e.getY(); performClick();
        if (landButton.contains(x, y)) land();
        else if (mapFrame.contains(x, y)) survey(Math.min(world.regionalMap.width - 1, (int) ((x - mapFrame.left) / cell)),
                Math.min(world.regionalMap.height - 1, (int) ((y - mapFrame.top) / cell)));
        else if (familyButton.contains(x, y)) planFamily();
        else {
            // The tab is set without stopping; row buttons are then tested against the rectangles
            // from the previous frame.
            for (int i = 0; i < tabButtons.length; i++) if (tabButtons[i].contains(x, y)) tab = i;
            // Only the first matching row runs.
            for (int i = 0; i < rowButtons.size(); i++) if (rowButtons.get(i).contains(x, y)) { rowActions.get(i).run(); break; }
        }
        invalidate(); return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    private void survey(int x, int y) {
        // Surveying always switches to the SITE tab, so the details of the tapped cell are shown.
        surveyX = x; surveyY = y; tab = 0;
        RegionalMap.Cell here = world.regionalMap.cell(x, y);
        String about = name(here.biome) + ", suitability " + here.suitability + ", " + resources(here);
        // The outline moves to the tapped cell even when the world rejects it as the site. The
        // status line tells a fixed, confirmed site apart from a cell that cannot land.
        if (world.selectLandingSite(x, y)) status = "Landing site set: " + about;
        else if (world.landingSiteConfirmed) status = "The haven has landed; the site is fixed. " + about;
        else status = "The lander cannot set down here: " + about;
    }

    /** After landing the control only returns; before it, the site must be confirmed first. */
    private void land() {
        // confirmLandingSite runs only before confirmation. If it fails the screen stays and the
        // host is not called.
        if (!world.landingSiteConfirmed && !world.confirmLandingSite()) { status = "The lander cannot set down at this site"; return; }
        if (host != null) host.enterColony(world);
    }

    private void buy(String caravanId, int offerIndex) {
        // Each BUY tap requests a quantity of 1 from the chosen offer.
        SocietySystems.TradeReceipt receipt = world.buyTrade(caravanId, offerIndex, 1);
        // A null receipt means the caravan or offer no longer exists; otherwise the receipt's
        // reason is shown for both outcomes.
        status = receipt == null ? "That caravan or offer is gone" : receipt.accepted
                ? "Bought " + receipt.quantity + " for " + receipt.totalPrice + " crystal: " + receipt.reason
                : "Trade refused: " + receipt.reason;
    }

    private void aid(SocietySystems.Faction faction) {
        // Reputation is read after offerAid, so the message shows the new standing.
        status = world.offerAid(faction.id) ? "Aid sent to " + faction.name + ": standing " + faction.reputation
                : "Aid needs 5 food in stores";
    }

    /** The first adult and its partner, or the next adult when it has none. */
    private void planFamily() {
        SocietySystems.FamilyRegistry families = world.society.families;
        SocietySystems.Person first = null, second = null;
        // Adults are taken in list order; only the first two are kept.
        for (SocietySystems.Person person : families.people) if (person.isAdult()) {
            if (first == null) first = person; else if (second == null) second = person;
        }
        // The first adult's partner, looked up by id, replaces the second adult. A null lookup
        // leads to the two-adult message.
        if (first != null && first.partnerId != null) second = families.person(first.partnerId);
        if (first == null || second == null) { status = "Two adult settlers are needed"; return; }
        // planChild decides the outcome, and its reason is shown after the two names.
        SocietySystems.FamilyResult result = world.planChild(first.id, second.id);
        status = first.name + " and " + second.name + ": " + result.reason;
    }

    private String factionName(String id) {
        SocietySystems.Faction faction = world.societyFaction(id);
        // An unknown faction id is shown as the raw id.
        return faction == null ? id : faction.name;
    }

    private static String resources(RegionalMap.Cell here) {
        StringBuilder out = new StringBuilder();
        // A separator precedes every name except the first, so ORE and FOOD give "ore, food".
        for (RegionalMap.Resource resource : here.resources) out.append(out.length() == 0 ? "" : ", ").append(name(resource));
        return out.length() == 0 ? "no resources" : out.toString();
    }

    /**
     * For example, ASH_DUNES becomes "ash dunes".
     */
    private static String name(Enum<?> value) { return value.name().replace('_', ' ').toLowerCase(Locale.US); }

    private static int biomeColor(RegionalMap.Biome biome) {
        switch (biome) {
            case AURORA_WOODS: return Color.rgb(46,120,84);
            case GLASSLAND: return Color.rgb(126,166,92);
            case ASH_DUNES: return Color.rgb(176,134,82);
            case FROST_MARSH: return Color.rgb(132,178,196);
            case BASALT_RIDGES: return Color.rgb(86,82,96);
            default: return Color.rgb(38,88,140);
        }
    }

    private static int resourceColor(RegionalMap.Resource resource) {
        switch (resource) {
            case TIMBER: return Color.rgb(40,70,30);
            case ORE: return Color.rgb(200,200,210);
            case FOOD: return Color.rgb(250,120,70);
            case CRYSTAL: return Color.rgb(190,110,255);
            default: return Color.rgb(90,170,255);
        }
    }

    /** Missing art falls back to a plain disc, so the screen never depends on assets. */
    private void drawSprite(Canvas c, String key, float cx, float cy, float size) {
        Bitmap bitmap = sprites.get(key);
        // The sprite is scaled into a size-by-size square centred on cx, cy.
        if (bitmap != null) c.drawBitmap(bitmap, null, new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2), pixel);
        else { paint.setColor(key.equals("HOSTILE") ? Color.RED : key.equals("FRIENDLY") ? Color.GREEN : HavenView.AMBER); c.drawCircle(cx, cy, size / 2, paint); }
    }

    private void drawNav(Canvas c, RectF r, String label, boolean active) {
        paint.setColor(active ? Color.rgb(35,123,119) : HavenView.PANEL_2); c.drawRoundRect(r, dp(9), dp(9), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(active ? HavenView.CYAN : Color.rgb(70,105,113));
        c.drawRoundRect(r, dp(9), dp(9), paint); paint.setStyle(Paint.Style.FILL);
        // Labels longer than 9 characters use 11dp text. "RETURN TO COLONY" gets 11dp, while "LAND
        // HERE" keeps 13dp.
        float size = dp(label.length() > 9 ? 11 : 13);
        // Putting the baseline 0.34 of the text size below the centre roughly centres capitals
        // vertically.
        text(c, label, r.centerX(), r.centerY() + size * .34f, size, Color.WHITE, Paint.Align.CENTER, true);
    }

    private float dp(float v) { return v * density; }

    private void text(Canvas c, String s, float x, float y, float size, int color, Paint.Align a, boolean bold) {
        paint.setTextAlign(a); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size);
        paint.setColor(color); c.drawText(s, x, y, paint); paint.setTextAlign(Paint.Align.LEFT);
    }

    private void load(String key, String path) {
        try (InputStream in = getContext().getAssets().open(path)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            // With DENSITY_NONE the canvas does not rescale the bitmap for screen density. A
            // failed open or decode leaves the key absent, and drawSprite then draws a disc.
            if (b != null) { b.setDensity(Bitmap.DENSITY_NONE); sprites.put(key, b); }
        } catch (IOException ignored) { }
    }
}
