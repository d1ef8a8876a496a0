/*
 * Draws a tile-based colony map with a heads-up display over it, and turns touches into camera
 * pans, pinch zooms, panel actions and map orders for a GameWorld. resume starts a background loop
 * thread that advances the world and UI state about every 16 ms. Each tick it turns drained world
 * events into sounds and haptics, posts narration requests to the UI thread, autosaves through the
 * Host at most once every 30 seconds, and asks for a redraw. onDraw holds the world's monitor
 * while it lays out the bars, clips and draws the visible map, then draws panels and overlays on
 * top. Button rectangles are set while drawing and read by touch handling, so a tap is tested
 * against the bounds from the last frame drawn.
 */
package space.alvania.starfallhaven;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders the colony map and its HUD. The HUD keeps clear of system bars and display cutouts
 * and places the world between the top and bottom bars.
 */
public final class HavenView extends View implements Runnable {
    /**
     * Palette constants are package-visible, so other classes in the package can draw with the
     * same colours.
     */
    static final int PANEL = Color.rgb(16,31,42);
    static final int PANEL_2 = Color.rgb(25,47,58);
    static final int CYAN = Color.rgb(105,239,219);
    static final int AMBER = Color.rgb(250,188,80);
    static final int INK = Color.rgb(225,241,236);
    static final int MUTED = Color.rgb(147,174,177);
    /**
     * One shared paint serves every vector and text helper; helpers that switch it to STROKE set
     * FILL back before returning, so later fills are not drawn as outlines.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap paint with filtering and antialiasing off, so small sprites and terrain sheet cells
     * scale up with hard pixel edges.
     */
    private final Paint pixel = new Paint();
    /**
     * Placeholders are put into the map first and load() replaces a key only when its asset
     * decodes, so a missing file leaves the placeholder in place.
     */
    private final Map<String, Bitmap> sprites = new HashMap<>();
    private final ColonyUiState ui = new ColonyUiState();
    /**
     * Tiles being dragged out while a designate mode is active; drawAreaPreview shows them and
     * confirmDesignation consumes them.
     */
    private final AreaDesignation area = new AreaDesignation();
    /**
     * Hit rectangles for the three colonist cards, recomputed by layoutControls on every frame and
     * tested in handleUiDown.
     */
    private final RectF[] pawnCards = { new RectF(), new RectF(), new RectF() };
    private final RectF pauseButton = new RectF();
    private final RectF speedButton = new RectF();
    private final RectF saveButton = new RectF();
    private final RectF soundButton = new RectF();
    private final RectF ordersButton = new RectF();
    private final RectF buildButton = new RectF();
    private final RectF workButton = new RectF();
    private final RectF chronicleButton = new RectF();
    private final RectF regionButton = new RectF();
    private final RectF bondButton = new RectF();
    /**
     * Shared by the regular panel and the chronicle panel, whichever drew its close button last.
     */
    private final RectF closePanel = new RectF();
    private final RectF narrateButton = new RectF();
    private final RectF panelFrame = new RectF();
    /**
     * Index i matches the ordinal of ColonyUiState.Order: drawOrders highlights by ordinal and
     * handleUiDown maps a hit back with Order.values()[i].
     */
    private final RectF[] actionButtons = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    /**
     * Index matches the ordinal of ColonyUiState.BuildCategory, in the same way as the order
     * buttons.
     */
    private final RectF[] categoryButtons = { new RectF(), new RectF(), new RectF(), new RectF() };
    /**
     * Emptied before each architect layout, so a category with fewer items leaves no hit area
     * behind from a longer one.
     */
    private final RectF[] itemButtons = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF draftButton = new RectF();
    private final RectF inspectClose = new RectF();
    private final RectF tutorialSkip = new RectF();
    private final RectF designateButton = new RectF();
    private final RectF confirmButton = new RectF();
    private final RectF cancelButton = new RectF();
    /**
     * Reused source rectangle that cuts one terrain cell out of a sprite sheet, avoiding a new
     * Rect per tile.
     */
    private final Rect terrainSource = new Rect();
    /**
     * camX and camY are the camera centre in tile units and tile is the pixel size of one tile;
     * the other four track the pointer for panning and for the tap slop test.
     */
    private float camX = 20, camY = 14, tile = 50, lastX, lastY, downX, downY;
    /**
     * Pixel insets from system bars and cutouts; the HUD and the world clip stay inside them.
     */
    private int safeLeft, safeTop, safeRight, safeBottom;
    /**
     * dragging is set by a pointer down that missed the UI; moved marks a pan past the slop or an
     * area drag; designating means the current drag edits the area rather than the camera.
     */
    private boolean dragging, moved, designating;
    /**
     * Seconds added by the loop thread; the sine pulses of the tile selection and the colonist
     * ring read it.
     */
    private float selectionPulse;
    /**
     * Selected tile in grid coordinates; -1 in selectedX means no tile is selected.
     */
    private int selectedX = -1, selectedY = -1;
    private GameWorld world;
    private Thread loop;
    /**
     * Written by resume and pause on the UI thread and read by the loop thread, hence volatile.
     */
    private volatile boolean running;
    /**
     * Seed of the chronicle entry narration was last requested for; Long.MIN_VALUE means none, so
     * any entry with another seed counts as new.
     */
    private long lastAutosaveMs, lastNarrationSeed = Long.MIN_VALUE;
    /**
     * chronicleOpen gives the chronicle panel precedence over every other panel; chronicleBusy
     * blocks a second narration request until the callback answers.
     */
    private boolean chronicleOpen, chronicleBusy;
    private String chronicleTitle = "The Haven Chronicle", chronicleStory = "The first campfire burns beneath an unfamiliar sky.";
    private String chronicleSource = "LOCAL", chronicleStatus = "Ready to narrate";
    /**
     * Scale used by dp(); stays 1 until updateLayoutScale copies the layout scale in.
     */
    private float density = 1;
    private HavenHudLayout hud;
    private final Host host;
    private final GameAudioManager audio;
    private final TutorialController tutorial;
    private final ScaleGestureDetector scale;

    /**
     * Owner callbacks. A null host turns off saving, the region screen and narration, since every
     * call site checks for null; narrate reports whether a request actually started.
     */
    public interface Host { void save(GameWorld world, boolean announce); void openRegion(GameWorld world); boolean narrate(ChronicleClient.Request request, ChronicleClient.Callback callback); }

    /**
     * Convenience constructor with a fixed world seed and no host, so nothing is saved and no
     * narration runs.
     */
    public HavenView(Context c) { this(c, new GameWorld(84621L), null, new GameAudioManager(c), new TutorialController(c)); }

    public HavenView(Context c, GameWorld w, Host h, GameAudioManager a, TutorialController t) {
        super(c); world = w; host = h; audio = a; tutorial = t;
        // Computes a provisional layout for a 1280×570 view with no insets, so hud is non-null
        // before the first onSizeChanged replaces it.
        hud = HavenHudLayout.calculate(1280,570,0,0,0,0,getResources().getDisplayMetrics().density); setKeepScreenOn(true); setFocusable(true);
        pixel.setFilterBitmap(false); pixel.setAntiAlias(false); paint.setDither(false);
        // Restores the chronicle text from the newest saved entry, so the panel shows it before
        // any new narration.
        ChronicleHistory.Entry saved = world.latestChronicle();
        if (saved != null) {
            chronicleTitle = saved.headline; chronicleStory = saved.story;
            chronicleSource = saved.source; chronicleStatus = "Saved " + saved.tone + " chronicle";
            // An entry that was already narrated keeps its seed, so the loop does not ask again;
            // for any other source the seed resets to MIN_VALUE, so the loop requests narration
            // for that entry once it runs.
            lastNarrationSeed = saved.source.equals("GROK") ? saved.selectionSeed : Long.MIN_VALUE;
        }
        scale = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                float before = tile;
                // Zoom is clamped to 28–88 dp per tile; for example at density 1, 80 px times a
                // 1.2 scale factor gives 96 px, which is clamped to 88.
                tile = Math.max(dp(28), Math.min(dp(88), tile * d.getScaleFactor()));
                // The tutorial counts a zoom only when the size really changed, so pinching
                // against a limit does not advance it.
                if (before != tile) tutorial.onZoom();
                return true;
            }
        });
        // Starts the autosave clock at construction, so the first autosave comes 30 seconds later
        // rather than on the first tick.
        loadSprites(); lastAutosaveMs = SystemClock.uptimeMillis();
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // From Android R the typed insets API gives system bars and display cutouts together;
        // older versions fall back to the system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            safeLeft = bars.left; safeTop = bars.top; safeRight = bars.right; safeBottom = bars.bottom;
        } else { safeLeft = insets.getSystemWindowInsetLeft(); safeTop = insets.getSystemWindowInsetTop(); safeRight = insets.getSystemWindowInsetRight(); safeBottom = insets.getSystemWindowInsetBottom(); }
        // Rebuilds the layout with the new insets; the view size is unchanged, so onSizeChanged
        // would not do it.
        updateLayoutScale(getWidth(), getHeight()); invalidate(); return insets;
    }

    public GameWorld world() { return world; }
    /**
     * The running check keeps a second resume from starting a second loop thread.
     */
    public void resume() { if (running) return; running = true; loop = new Thread(this, "haven-loop"); loop.start(); }
    /**
     * Clearing running ends the loop after its current tick; join waits at most 250 ms, and an
     * interrupt during the wait is re-flagged on the calling thread.
     */
    public void pause() { running = false; try { if (loop != null) loop.join(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    @Override public void run() {
        long last = System.nanoTime();
        while (running) {
            // Real elapsed seconds since the previous tick, so simulation speed does not depend on
            // how long the sleep actually took.
            long now = System.nanoTime(); float dt = (now-last)/1_000_000_000f; last = now;
            world.update(dt);
            ui.update(dt); selectionPulse += dt;
            // Events are drained on every tick, so each one triggers its sound and haptic once.
            for (GameWorld.Event event : world.drainEvents()) handleEvent(event);
            // A new incident triggers narration on the UI thread.
            ChronicleHistory.Entry latestEvent = world.latestChronicle();
            // Requests narration only for an entry whose seed differs from the last one handled,
            // and not while a request is in flight.
            if (latestEvent != null && latestEvent.selectionSeed != lastNarrationSeed && !chronicleBusy) {
                // The seed is recorded here on the loop thread before the post, so later ticks do
                // not queue the same entry again.
                lastNarrationSeed = latestEvent.selectionSeed;
                // requestNarration touches view fields and the host, so it runs on the UI thread
                // through post.
                post(this::requestNarration);
            }
            long uptime = SystemClock.uptimeMillis();
            // Autosave without an announcement, at most once per 30 seconds of uptime.
            if (host != null && uptime - lastAutosaveMs > 30_000L) { host.save(world,false); lastAutosaveMs = uptime; }
            // postInvalidate is the redraw request that can be made from this non-UI thread.
            postInvalidate();
            // A 16 ms sleep caps the loop near 60 ticks per second; an interrupt ends the loop at
            // once.
            try { Thread.sleep(16); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Maps world events to audio cues; BUILT also advances the tutorial, and only gathering,
     * building and raids give haptic feedback.
     */
    private void handleEvent(GameWorld.Event event) {
        if (event == GameWorld.Event.GATHERED) audio.play(GameAudioManager.Cue.GATHER);
        else if (event == GameWorld.Event.BUILT) { audio.play(GameAudioManager.Cue.BUILD); tutorial.onBuildPlaced(); }
        else if (event == GameWorld.Event.RAID) audio.play(GameAudioManager.Cue.RAID);
        else if (event == GameWorld.Event.BOND_ACTIVATED) audio.play(GameAudioManager.Cue.RESONANCE);
        if (event == GameWorld.Event.GATHERED || event == GameWorld.Event.BUILT || event == GameWorld.Event.RAID) haptic();
    }

    /**
     * Size changes rebuild the layout with the current insets.
     */
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){ super.onSizeChanged(w,h,ow,oh); updateLayoutScale(w,h); }

    private void updateLayoutScale(int w, int h) {
        // A zero-size view, for example before the first layout pass, would give a meaningless
        // layout, so it is skipped.
        if (w <= 0 || h <= 0) return;
        hud = HavenHudLayout.calculate(w,h,safeLeft,safeTop,safeRight,safeBottom,getResources().getDisplayMetrics().density);
        // Each relayout resets tile to 32 dp (compact) or 36 dp, so any pinch zoom is replaced on
        // rotation or resize.
        density = hud.scale; tile = dp(hud.compact ? 32 : 36);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        synchronized (world) {
            // layoutControls runs first so bar buttons have current bounds, and clampCamera runs
            // before any world-to-screen conversion in this frame.
            c.drawColor(Color.rgb(8,15,23)); layoutControls(); final float tt=worldTop(), tb=worldBottom(); clampCamera();
            // The clip keeps tiles and the night tint inside the band between the bars and inside
            // the side insets.
            c.save(); c.clipRect(safeLeft, tt, getWidth()-safeRight, tb); drawWorld(c); drawNightTint(c,tt,tb); c.restore();
            // Drawing order sets stacking: bars cover the world, panels cover bars, and the
            // tutorial card is drawn last, on top.
            drawTopBar(c); drawPawnRail(c); drawBottomBar(c); drawPanel(c); drawFeedback(c); drawTutorial(c);
        }
    }

    /**
     * Top row: three colonist cards from the left, then four 44 dp icon buttons right-aligned with
     * 4 dp gaps, and reserved space between them for the bond button.
     */
    private void layoutControls() {
        float top=safeTop+dp(hud.compact?3:8), h=dp(hud.compact?44:58), x=safeLeft+dp(hud.compact?6:10), right=getWidth()-safeRight-dp(6);
        float reserved=dp(hud.compact?184:202), gap=dp(hud.compact?4:6);
        // Card width shares what is left after the reserved strip. Example at density 1, width
        // 1280, no insets: x=10, right=1274, (1274-10-202-30)/3 = 344, capped to 154.
        float cardW=Math.max(dp(68), Math.min(dp(hud.compact?132:154), (right-x-reserved-gap*5)/3));
        for(int i=0;i<3;i++){ pawnCards[i].set(x,top,x+cardW,top+h); x+=cardW+gap; }
        float bh=dp(hud.compact?44:52), by=top;
        soundButton.set(right-dp(42),by,right,by+bh); saveButton.set(right-dp(90),by,right-dp(46),by+bh);
        speedButton.set(right-dp(138),by,right-dp(94),by+bh); pauseButton.set(right-dp(186),by,right-dp(142),by+bh);
        // Bottom row: five navigation buttons from the left; the width formula leaves 320 dp (240
        // compact) on the right for the status text or the confirm and cancel buttons.
        float bottom=getHeight()-safeBottom-dp(6), barY=bottom-dp(hud.compact?44:62); x=safeLeft+dp(6); gap=dp(hud.compact?4:6);
        float nav=getWidth()-safeRight-x-dp(hud.compact?240:320);
        // Example at density 1, width 1280: x=6, nav=1280-6-320=954, (954-24)/5=186, capped to 112
        // dp per button.
        float bw=Math.max(dp(72), Math.min(dp(hud.compact?100:112),(nav-gap*4)/5));
        ordersButton.set(x,barY,x+bw,bottom); x+=bw+gap; buildButton.set(x,barY,x+bw,bottom); x+=bw+gap;
        workButton.set(x,barY,x+bw,bottom); x+=bw+gap; chronicleButton.set(x,barY,x+bw,bottom); x+=bw+gap;
        regionButton.set(x,barY,x+bw,bottom);
    }

    /**
     * Falls back to 74 dp bars when no layout exists yet.
     */
    private float worldTop(){ return safeTop + (hud==null?dp(74):hud.topBar); }
    private float worldBottom(){ return getHeight()-safeBottom - (hud==null?dp(74):hud.bottomBar); }

    private void drawWorld(Canvas c) {
        // Visible columns are camX plus or minus half the screen width in tiles, with two extra on
        // each side, clamped to 0..39. Example: camX 20, width 1280, tile 36 gives 17.8 tiles each
        // side, so columns 0 to 39.
        int l=Math.max(0,(int)(camX-getWidth()/tile/2)-2), r=Math.min(39,(int)(camX+getWidth()/tile/2)+2);
        // Rows are worked out the same way from the height of the world band and clamped to 0..27.
        int tt=Math.max(0,(int)(camY-(worldBottom()-worldTop())/tile/2)-2), tb=Math.min(27,(int)(camY+(worldBottom()-worldTop())/tile/2)+2);
        // Tiles draw first so camp, structures and actors layer over them in the order below.
        for (int x=l;x<=r;x++) for (int y=tt;y<=tb;y++) drawTile(c,x,y);
        drawCamp(c);
        drawColonyStructures(c);
        for (GameWorld.Enemy e : world.enemies) drawActor(c,"ENEMY",e.x,e.y,e.health/42f);
        long now=SystemClock.uptimeMillis();
        // The colonist index is passed so the selection ring and drafted marker match
        // ui.selectedColonist and the pawn cards.
        for(int i=0;i<world.colonists.size();i++) drawColonist(c,world.colonists.get(i),i,now);
        drawTileSelection(c); drawAreaPreview(c); drawFireParticles(c,now);
    }

    /**
     * Stockpiles draw as a translucent fill plus a cyan outline over their full width and height
     * in tiles.
     */
    private void drawColonyStructures(Canvas c){
        for(ColonySystems.StockpileZone z:world.stockpiles){
            paint.setColor(Color.argb(65,80,230,211)); c.drawRect(wx(z.x),wy(z.y),wx(z.x+z.width),wy(z.y+z.height),paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(CYAN);
            c.drawRect(wx(z.x),wy(z.y),wx(z.x+z.width),wy(z.y+z.height),paint); paint.setStyle(Paint.Style.FILL);
        }
        for(ColonySystems.ResourcePile p:world.resourcePiles) drawObjectCentered(c,"RESOURCE_STACK",p.x,p.y,.62f);
        for(ColonySystems.Blueprint b:world.blueprints){
            if(!b.complete){
                drawObjectCentered(c,"BLUEPRINT",b.x+.5f,b.y+.5f,.85f);
                // Progress is clamped to 0..1; for example 3 of 12 work units fills a quarter of
                // the tile width minus 8 dp.
                float progress=Math.max(0,Math.min(1,b.workDone/b.workRequired)); paint.setColor(CYAN);
                c.drawRect(wx(b.x)+dp(4), wy(b.y+1)-dp(6), wx(b.x)+dp(4)+(tile-dp(8))*progress, wy(b.y+1)-dp(3), paint);
            } else if(b.type==ColonySystems.StructureType.BED) drawObjectCentered(c,"REST_POD",b.x+.5f,b.y+.5f,1f);
            else if(b.type==ColonySystems.StructureType.DOOR) drawObjectCentered(c,"DOOR",b.x+.5f,b.y+.5f,.9f);
            else if(b.type==ColonySystems.StructureType.FABRICATOR) drawObjectCentered(c,"FABRICATOR",b.x+.5f,b.y+.5f,1.15f);
        }
    }

    private void drawTile(Canvas c,int gx,int gy) {
        // Water takes its ground from the rock sheet; every other tile type uses the meadow sheet.
        float x=wx(gx), y=wy(gy); GameWorld.Tile t=world.tiles[gx][gy]; Bitmap ground=sprites.get(t==GameWorld.Tile.WATER?"ROCK_TERRAIN":"MEADOW_TERRAIN");
        // Water cuts the cell (0,160)-(32,192) and other tiles cut (64,64)-(96,96); the
        // destination is one pixel larger so float-positioned neighbours overlap and leave no
        // seams.
        if(ground!=null){ terrainSource.set(t==GameWorld.Tile.WATER?0:64,t==GameWorld.Tile.WATER?160:64,t==GameWorld.Tile.WATER?32:96,t==GameWorld.Tile.WATER?192:96); c.drawBitmap(ground,terrainSource,new RectF(x,y,x+tile+1,y+tile+1),pixel); }
        else { paint.setColor(t==GameWorld.Tile.WATER?Color.rgb(28,64,82):Color.rgb(50,87,67)); c.drawRect(x,y,x+tile+1,y+tile+1,paint); }
        // Rock shows ore and trees and crystal share one sprite at different scales; any other
        // non-grass, non-water type uses its enum name as the sprite key, falling back to MISSING.
        if(t!=GameWorld.Tile.GRASS && t!=GameWorld.Tile.WATER) drawObjectCentered(c,t==GameWorld.Tile.ROCK?"ORE":(t==GameWorld.Tile.TREE||t==GameWorld.Tile.CRYSTAL?"CRYSTAL_TREE":t.name()),gx+.5f,gy+.5f,t==GameWorld.Tile.TREE?1.22f:(t==GameWorld.Tile.CRYSTAL?1.05f:.82f));
        if(world.walls[gx][gy]) drawObjectCentered(c,"WALL",gx+.5f,gy+.5f,.92f);
    }

    /**
     * Camp props sit at fixed tile coordinates, independent of world data.
     */
    private void drawCamp(Canvas c){
        drawObjectCentered(c,"CRASHED_POD",20,12,1.75f);
        drawObjectCentered(c,"SHELTER",17.7f,14.8f,1.7f);
        drawObjectCentered(c,"WORKBENCH",22.1f,15.2f,1.15f);
        drawObjectCentered(c,"CAMPFIRE",20.5f,15.7f,.85f);
        // The nursery shows only while at least one colonist is a noncombatant.
        boolean hasNursery=false; for(GameWorld.Colonist q:world.colonists) if(q.noncombatant()){hasNursery=true; break;}
        if(hasNursery) drawObjectCentered(c,"NURSERY",18.7f,16.2f,1.05f);
        // A negative beaconCharge means no beacon is placed.
        if(world.beaconCharge>=0) drawObjectCentered(c,"BEACON",20.5f,14.2f,1.25f);
    }

    private void drawDesignation(Canvas c,String key,String payload){
        String[] parts=key.split(":"); int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]);
        paint.setColor(Color.argb(110,85,237,215)); c.drawRect(wx(x)+3,wy(y)+3,wx(x+1)-3,wy(y+1)-3,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(CYAN); c.drawRect(wx(x)+3,wy(y)+3,wx(x+1)-3,wy(y+1)-3,paint); paint.setStyle(Paint.Style.FILL);
        text(c,payload.substring(0,1).toUpperCase(Locale.US),wx(x+.5f),wy(y+.5f)+dp(6),dp(16),Color.WHITE,Paint.Align.CENTER,true);
    }

    /**
     * Height is tile×scale and width keeps the bitmap's aspect ratio. Example: tile 36 and scale
     * .85 give height 30.6; a 32×48 bitmap then gets width 20.4, centred on the point.
     */
    private void drawObjectCentered(Canvas c,String key,float gx,float gy,float scale){
        Bitmap b=sprites.get(key); if(b==null) b=sprites.get("MISSING"); float h=tile*scale,w=b.getWidth()*h/b.getHeight();
        c.drawBitmap(b,null,new RectF(wx(gx)-w/2,wy(gy)-h/2,wx(gx)+w/2,wy(gy)+h/2),pixel);
    }

    private void drawColonist(Canvas c,GameWorld.Colonist o,int index,long now){
        // A colonist that is not alive draws as the DOWN actor with an empty health bar and skips
        // animation.
        if(!o.alive()){drawActor(c,"DOWN",o.x,o.y,0f);return;}
        // State priority: an enemy within 1.65 tiles means melee, then working, then having a job
        // means walking, otherwise idle.
        String state=hasEnemyNear(o.x,o.y,1.65f)?"melee":(o.isWorking()?"using-tool":(o.hasJob()?"walking":"idle"));
        // Facing follows the larger axis of the vector to the target tile's centre; a colonist
        // with no job, or one using a tool, faces south.
        String dir="south"; if(o.hasJob()&&!state.equals("using-tool")){float dx=o.targetX()+.5f-o.x,dy=o.targetY()+.5f-o.y; if(Math.abs(dx)>Math.abs(dy)) dir=dx>=0?"east":"west"; else dir=dy>=0?"south":"north";}
        // Frame counts 4, 8 and 9 must match the frames loadSprites loads per state, or the key
        // lookup falls back to the generic colonist sprite.
        int frames=state.equals("idle")?4:(state.equals("walking")?8:9);
        // Frame from uptime: walking changes every 105 ms, idle every 240 ms, the others every 90
        // ms. Example: now=10000 walking gives 95 mod 8, frame 7.
        int frame=(int)(now/(state.equals("walking")?105:(state.equals("idle")?240:90)))%frames;
        Bitmap b=sprites.get(AssetCatalog.colonistFrame(state,dir,frame)); if(b==null) b=sprites.get("COLONIST");
        float s=tile*1.12f,left=wx(o.x)-s/2,top=wy(o.y)-s/2;
        // The ring radius pulses by up to 2 px on a sine of the loop's pulse timer.
        if(index==ui.selectedColonist){paint.setColor(Color.argb(135,105,239,219));c.drawCircle(wx(o.x),wy(o.y)+s*.27f,s*.46f+(float)Math.sin(selectionPulse*5)*2,paint);}
        c.drawBitmap(b,null,new RectF(left,top,left+s,top+s),pixel);
        if(world.colonists.get(index).drafted){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));paint.setColor(AMBER);c.drawCircle(wx(o.x),wy(o.y),s*.55f,paint);paint.setStyle(Paint.Style.FILL);}
        drawHealth(c,left,top,s,o.health/100f);
    }

    private void drawTileSelection(Canvas c){
        // The inset oscillates between 1 and 5 px, so the outline breathes inside the tile.
        if(selectedX<0) return; float pulse=3+(float)Math.sin(selectionPulse*6)*2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        // Red marks a tile chosen under the attack order; every other order uses cyan.
        paint.setColor(ui.order==ColonyUiState.Order.ATTACK?Color.rgb(255,94,101):CYAN);
        c.drawRect(wx(selectedX)+pulse,wy(selectedY)+pulse,wx(selectedX+1)-pulse,wy(selectedY+1)-pulse,paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawAreaPreview(Canvas canvas){
        if(!area.active()) return;
        // Haul previews draw in amber and every other mode in cyan, the same colours as the
        // confirm label.
        int fill=ui.designateMode==ColonyUiState.DesignateMode.HAUL?Color.argb(92,250,188,80):Color.argb(92,105,239,219);
        int stroke=ui.designateMode==ColonyUiState.DesignateMode.HAUL?AMBER:CYAN;
        for(AreaDesignation.TilePoint t:area.tiles()){
            paint.setColor(fill);
            canvas.drawRect(wx(t.x)+dp(2),wy(t.y)+dp(2),wx(t.x+1)-dp(2),wy(t.y+1)-dp(2),paint);
            paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));paint.setColor(stroke);
            canvas.drawRect(wx(t.x)+dp(2),wy(t.y)+dp(2),wx(t.x+1)-dp(2),wy(t.y+1)-dp(2),paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The multi-tile marker sits on the area's top-left tile.
        drawObjectCentered(canvas,"MULTI",area.left()+.5f,area.top()+.5f,.72f);
    }

    /**
     * Compares squared distances, which avoids a square root; an enemy exactly r away does not
     * count.
     */
    private boolean hasEnemyNear(float x,float y,float r){for(GameWorld.Enemy e:world.enemies){float dx=x-e.x,dy=y-e.y;if(dx*dx+dy*dy<r*r) return true;} return false;}

    private void drawActor(Canvas c,String key,float gx,float gy,float health){float s=tile*.78f,x=wx(gx)-s/2,y=wy(gy)-s/2;Bitmap b=sprites.get(key);c.drawBitmap(b==null?sprites.get("MISSING"):b,null,new RectF(x,y,x+s,y+s),pixel);drawHealth(c,x,y,s,health);}

    /**
     * Hidden at 99 percent health or more; the fill is clamped at zero, so negative health draws
     * an empty bar.
     */
    private void drawHealth(Canvas c,float x,float y,float w,float h){if(h<.99f){paint.setColor(Color.rgb(55,20,25));c.drawRect(x,y-dp(6),x+w,y-dp(2),paint);paint.setColor(Color.rgb(107,230,137));c.drawRect(x,y-dp(6),x+w*Math.max(0,h),y-dp(2),paint);}}

    private void drawFireParticles(Canvas c,long now){
        // Six particles each cycle through 90 steps of 16 ms, staggered by 19 steps; as phase goes
        // from 0 to 1 each rises 0.65 tile above the fire, fades from alpha 190 to 0 and shrinks
        // to a 1 px minimum radius.
        for(int i=0;i<6;i++){float phase=(now/16+i*19)%90/90f; float x=wx(20.5f)+(float)Math.sin(i*3.7+phase*8)*tile*.12f,y=wy(15.55f)-tile*phase*.65f; paint.setColor(Color.argb((int)(190*(1-phase)),255,i%2==0?176:103,36)); c.drawCircle(x,y,Math.max(1,tile*.035f*(1-phase)),paint);}
    }

    /**
     * Called inside the world clip, so the tint covers only the map band.
     */
    private void drawNightTint(Canvas c,float t,float b){ if(!world.isNight()) return; paint.setColor(Color.argb(105,10,13,48)); c.drawRect(0,t,getWidth(),b,paint); }

    private void drawTopBar(Canvas c){
        // The top bar background reaches down to worldTop, so it covers map tiles drawn above the
        // band.
        paint.setColor(Color.rgb(9,23,32)); c.drawRect(0,0,getWidth(),worldTop(),paint);
        for(int i=0;i<3;i++) drawPawnCard(c,i);
        // The speed label truncates the speed to an integer.
        drawIconButton(c,pauseButton,world.paused?"▶":"Ⅱ",world.paused); drawIconButton(c,speedButton,"×"+(int)world.speed,false); drawIconButton(c,saveButton,"SAVE",false); drawIconButton(c,soundButton,audio.isMuted()?"OFF":"SND",audio.isMuted());
        // Day and resource text sit on a baseline 5 dp above the world's top edge.
        float textY=worldTop()-dp(5), small=dp(hud.compact?11:13);
        text(c,"DAY "+world.day+(world.isNight()?"  NIGHTWATCH":"  SUNWARD"),safeLeft+dp(10),textY,small,MUTED,Paint.Align.LEFT,true);
        text(c,"WOOD "+world.wood+"   STONE "+world.stone+"   FOOD "+world.food+"   CRYSTAL "+world.crystal,getWidth()-safeRight-dp(10),textY,small,INK,Paint.Align.RIGHT,true);
    }

    private void drawPawnCard(Canvas c,int i){
        // Math.min clamps the card index to the last colonist, so fewer than three colonists
        // repeat the last one on the card.
        GameWorld.Colonist o=world.colonists.get(Math.min(i,world.colonists.size()-1)); boolean sel=i==ui.selectedColonist;
        paint.setColor(sel?Color.rgb(31,78,82):PANEL_2); c.drawRoundRect(pawnCards[i],dp(7),dp(7),paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(sel?2:1)); paint.setColor(sel?CYAN:Color.rgb(68,101,110)); c.drawRoundRect(pawnCards[i],dp(7),dp(7),paint); paint.setStyle(Paint.Style.FILL);
        // The avatar is a square as tall as the card minus padding on both sides; the text column
        // starts just right of it.
        float p=dp(hud.compact?5:6), avatar=pawnCards[i].height()-2*p;
        c.drawBitmap(sprites.get("COLONIST"),null,new RectF(pawnCards[i].left+p,pawnCards[i].top+p,pawnCards[i].left+p+avatar,pawnCards[i].bottom-p),pixel);
        float tx=pawnCards[i].left+avatar+dp(hud.compact?9:11); text(c,o.name,tx,pawnCards[i].top+dp(hud.compact?18:21),dp(hud.compact?13:15),INK,Paint.Align.LEFT,true); if(hud.compact){text(c,ui.profile(i).role,tx,pawnCards[i].top+dp(32),dp(9),MUTED,Paint.Align.LEFT,false); meter(c,tx,pawnCards[i].bottom-dp(5),pawnCards[i].right-tx-dp(6),o.health/100f,Color.rgb(104,221,132));} else { text(c,ui.profile(i).role,tx,pawnCards[i].top+dp(38),dp(11),MUTED,Paint.Align.LEFT,false); meter(c,tx,pawnCards[i].bottom-dp(10),pawnCards[i].right-tx-dp(8),o.health/100f,Color.rgb(104,221,132)); }
        if(world.colonists.get(i).drafted) text(c,"D",pawnCards[i].right-dp(10),pawnCards[i].top+dp(16),dp(11),AMBER,Paint.Align.CENTER,true);
    }

    private void drawBottomBar(Canvas c){
        // The bottom bar background is painted from worldBottom to the bottom of the view.
        float t=worldBottom(); paint.setColor(Color.rgb(9,23,32)); c.drawRect(0,t,getWidth(),getHeight(),paint);
        // Panel highlights are suppressed while the chronicle is open, so only the chronicle
        // button shows as active.
        drawNav(c,ordersButton,"ORDERS",ui.panel==ColonyUiState.Panel.ORDERS&&!chronicleOpen); drawNav(c,buildButton,"ARCHITECT",ui.panel==ColonyUiState.Panel.ARCHITECT&&!chronicleOpen);
        drawNav(c,workButton,"WORK",ui.panel==ColonyUiState.Panel.WORK&&!chronicleOpen); drawNav(c,chronicleButton,"CHRONICLE",chronicleOpen); drawNav(c,regionButton,"REGION",false);
        // While designating, confirm and cancel take the bottom-right corner and the label shows
        // valid tiles over total tiles; the early return skips the normal status text.
        if(ui.designateMode!=ColonyUiState.DesignateMode.NONE){
            float right=getWidth()-safeRight-dp(8), bottom=getHeight()-safeBottom-dp(8), top=bottom-dp(hud.compact?52:62);
            cancelButton.set(right-dp(112),top,right,bottom); confirmButton.set(right-dp(232),top,right-dp(120),bottom);
            drawNav(c,cancelButton,"CANCEL",false); drawNav(c,confirmButton,"CONFIRM",area.active());
            text(c,designationLabel()+"  "+validDesignationCount()+" / "+area.tiles().size(),confirmButton.left-dp(10),bottom-dp(30),dp(12),CYAN,Paint.Align.RIGHT,true);
            text(c,"Drag map • camera locked",confirmButton.left-dp(10),bottom-dp(13),dp(10),MUTED,Paint.Align.RIGHT,false);
            return;
        }
        // Emptied outside designate mode, so the bounds from the last frame cannot catch taps.
        confirmButton.setEmpty(); cancelButton.setEmpty();
        // Shows a pending build first, then the inspect hint, otherwise the current order's name.
        String status=ui.selectedBuild!=null?"DESIGNATE "+ui.selectedBuild.name.toUpperCase(Locale.US):(ui.order==ColonyUiState.Order.INSPECT?"TAP SETTLER OR TILE":"ORDER: "+ui.order.name());
        float reserved=regionButton.right+dp(12);
        // The status is drawn only if more than 140 dp remain to the right of the region button.
        if(getWidth()-safeRight-reserved>dp(140))text(c,status,getWidth()-safeRight-dp(10),ordersButton.centerY()+dp(5),dp(hud.compact?11:13),ui.selectedBuild!=null?AMBER:CYAN,Paint.Align.RIGHT,true);
    }

    /**
     * In compact layouts labels longer than 9 characters use 11 dp text and others 13 dp; for
     * example ARCHITECT (9) gets 13 and REFRESH STORY gets 11. Non-compact labels use 15 dp.
     */
    private void drawNav(Canvas c,RectF r,String label,boolean active){paint.setColor(active?Color.rgb(35,123,119):PANEL_2);c.drawRoundRect(r,dp(9),dp(9),paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));paint.setColor(active?CYAN:Color.rgb(70,105,113));c.drawRoundRect(r,dp(9),dp(9),paint);paint.setStyle(Paint.Style.FILL);float s=dp(hud!=null&&hud.compact?(label.length()>9?11:13):15);text(c,label,r.centerX(),r.centerY()+s*.34f,s,Color.WHITE,Paint.Align.CENTER,true);}
    /**
     * Labels longer than 3 characters use 12 dp text, so SAVE is small while SND and single glyphs
     * use 18 dp.
     */
    private void drawIconButton(Canvas c,RectF r,String label,boolean active){paint.setColor(active?Color.rgb(102,69,36):PANEL_2);c.drawRoundRect(r,dp(9),dp(9),paint);text(c,label,r.centerX(),r.centerY()+dp(5),dp(label.length()>3?12:18),active?AMBER:INK,Paint.Align.CENTER,true);}

    // Panel is vertically centred in the world area and capped to the screen's safe width.
    private RectF calculatePanelFrame(ColonyUiState.Panel target) {
        float left=safeLeft+dp(8), top=worldTop()+dp(6), height=worldBottom()-dp(6)-top;
        // Example: 400 px of available height, a non-work panel and a non-compact layout give 190,
        // and the frame top sits 105 px below the band top.
        float desiredHeight=Math.min(dp(target==ColonyUiState.Panel.WORK ? (hud.compact?182:270) : (hud.compact?176:190)),height);
        float frameTop=top+(height-desiredHeight)/2f;
        float right=Math.min(getWidth()-safeRight-dp(8),left+dp(target==ColonyUiState.Panel.WORK?650:720));
        return new RectF(left,frameTop,right,frameTop+desiredHeight);
    }

    /**
     * The chronicle wins over other panels and a NONE panel shows the inspector instead; otherwise
     * an unset selection is forced to colonist 0, because the orders panel reads the selected
     * colonist.
     */
    private void drawPanel(Canvas c){if(chronicleOpen){ panelFrame.setEmpty(); drawChronicle(c);return;}if(ui.panel==ColonyUiState.Panel.NONE){ panelFrame.setEmpty(); drawInspector(c);return;}if(ui.selectedColonist<0)ui.selectedColonist=0;panelFrame.set(calculatePanelFrame(ui.panel)); float left=panelFrame.left,top=panelFrame.top,right=panelFrame.right,bottom=panelFrame.bottom;paint.setColor(Color.argb(247,13,30,41));c.drawRoundRect(panelFrame,dp(12),dp(12),paint);closePanel.set(right-dp(44),top+dp(6),right-dp(5),top+dp(45));drawIconButton(c,closePanel,"×",false);if(ui.panel==ColonyUiState.Panel.ORDERS)drawOrders(c,left,top,right,bottom);else if(ui.panel==ColonyUiState.Panel.ARCHITECT)drawArchitect(c,left,top,right,bottom);else drawWork(c,left,top,right,bottom);}

    private void drawChronicle(Canvas c){
        int tension=world.chronicleTension;
        float left=safeLeft+dp(12),right=getWidth()-safeRight-dp(12),top=worldTop()+dp(8),bottom=worldBottom()-dp(8);
        paint.setColor(Color.argb(250,13,30,41));c.drawRoundRect(left,top,right,bottom,dp(14),dp(14),paint);
        closePanel.set(right-dp(50),top+dp(7),right-dp(6),top+dp(51));drawIconButton(c,closePanel,"×",false);
        narrateButton.set(right-dp(184),bottom-dp(58),right-dp(16),bottom-dp(10));
        drawNav(c,narrateButton,chronicleBusy?"NARRATING…":"REFRESH STORY",chronicleBusy);
        text(c,"HAVEN CHRONICLE",left+dp(18),top+dp(28),dp(17),CYAN,Paint.Align.LEFT,true);
        // Tension above 65 turns the label amber and the meter red.
        text(c,"TENSION  "+tension+" / 100",left+dp(18),top+dp(52),dp(13),tension>65?AMBER:INK,Paint.Align.LEFT,true);
        meter(c,left+dp(146),top+dp(44),dp(170),tension/100f,tension>65?Color.rgb(246,108,91):CYAN);
        // The story takes the left 66 percent and the event history the rest.
        float split=left+(right-left)*0.66f;
        // The narrated source tag is shown in amber; a local source is muted.
        text(c,"SOURCE  "+chronicleSource,split-dp(12),top+dp(28),dp(12),chronicleSource.equals("GROK")?AMBER:MUTED,Paint.Align.RIGHT,true);
        text(c,chronicleTitle,left+dp(18),top+dp(82),dp(17),INK,Paint.Align.LEFT,true);
        drawWrapped(c,chronicleStory,left+dp(18),top+dp(105),split-left-dp(34),dp(14),INK,6);
        text(c,"EVENT HISTORY",split+dp(10),top+dp(58),dp(13),CYAN,Paint.Align.LEFT,true);
        float y=top+dp(82);int shown=0;List<ChronicleHistory.Entry> entries=world.chronicleHistory.entries();
        // History lists newest first, at most six entries, each wrapped to two lines at a 35 dp
        // pitch.
        for(int i=entries.size()-1;i>=0&&shown<6;i--,shown++){ChronicleHistory.Entry e=entries.get(i);
            drawWrapped(c,"• DAY "+e.day+"  "+e.headline,split+dp(10),y,right-split-dp(28),dp(11),INK,2);y+=dp(35);}
        if(entries.isEmpty())text(c,"No incidents recorded",split+dp(10),y,dp(11),MUTED,Paint.Align.LEFT,false);
        text(c,chronicleStatus,left+dp(18),bottom-dp(24),dp(11),MUTED,Paint.Align.LEFT,false);
    }

    /**
     * Buttons are a fifth of the inner width, capped at 118 dp; the draft toggle acts on the
     * selected colonist, which drawPanel has already forced to a valid index.
     */
    private void drawOrders(Canvas c,float l,float t,float r,float b){text(c,"CONTEXT ORDERS",l+dp(18),t+dp(30),dp(16),CYAN,Paint.Align.LEFT,true);String[] names={"INSPECT","HARVEST","HAUL","MOVE","ATTACK"};float bw=Math.min(dp(118),(r-l-dp(32))/5);for(int i=0;i<5;i++){float x=l+dp(16)+i*bw;actionButtons[i].set(x,t+dp(48),x+bw-dp(7),t+dp(102));drawNav(c,actionButtons[i],names[i],ui.order.ordinal()==i);}GameWorld.Colonist selected=world.colonists.get(ui.selectedColonist);draftButton.set(l+dp(16),t+dp(116),l+dp(18)+dp(160),b-dp(14));drawNav(c,draftButton,selected.drafted?"UNDRAFT":"DRAFT",selected.drafted);text(c,selected.drafted?"Direct movement and attacks are armed.":"Harvest and haul support area designation.",l+dp(196),b-dp(32),dp(13),MUTED,Paint.Align.LEFT,false);}

    /**
     * Category buttons sit on a fixed 144 dp pitch; each item card shows name, detail and cost,
     * and an item with an empty cost is labelled ZONE.
     */
    private void drawArchitect(Canvas c,float l,float t,float r,float b){text(c,"ARCHITECT",l+dp(18),t+dp(28),dp(16),CYAN,Paint.Align.LEFT,true);String[] labels={"STRUCTURE","FURNITURE","ZONES","PRODUCTION"};for(int i=0;i<4;i++){float x=l+dp(16)+i*dp(144);categoryButtons[i].set(x,t+dp(40),x+dp(136),t+dp(88));drawNav(c,categoryButtons[i],labels[i],ui.category.ordinal()==i);}ColonyUiState.BuildItem[] items=ui.items(ui.category);for(int i=0;i<itemButtons.length;i++)itemButtons[i].setEmpty();for(int i=0;i<items.length;i++){float x=l+dp(16)+i*dp(206);itemButtons[i].set(x,t+dp(102),Math.min(x+dp(196),r-dp(12)),b-dp(12));boolean sel=ui.selectedBuild==items[i];paint.setColor(sel?Color.rgb(40,108,104):PANEL_2);c.drawRoundRect(itemButtons[i],dp(9),dp(9),paint);text(c,items[i].name,itemButtons[i].left+dp(10),itemButtons[i].top+dp(21),dp(14),INK,Paint.Align.LEFT,true);text(c,items[i].detail,itemButtons[i].left+dp(10),itemButtons[i].top+dp(39),dp(10),MUTED,Paint.Align.LEFT,false);text(c,items[i].cost().isEmpty()?"ZONE":items[i].cost(),itemButtons[i].right-dp(9),itemButtons[i].bottom-dp(9),dp(11),AMBER,Paint.Align.RIGHT,true);}}

    /**
     * A priority of 0 shows a dash on a grey cell and priority 1 a highlighted green cell; column
     * order must match the types array in handleUiDown.
     */
    private void drawWork(Canvas c,float l,float t,float r,float b){text(c,"WORK PRIORITY  •  TAP TO CYCLE 0–4",l+dp(18),t+dp(18),dp(13),CYAN,Paint.Align.LEFT,true);String[] names={"BUILD","HARVEST","CRAFT","GUARD"};ColonySystems.WorkType[] types={ColonySystems.WorkType.CONSTRUCT,ColonySystems.WorkType.GATHER,ColonySystems.WorkType.CRAFT,ColonySystems.WorkType.EMERGENCY};float left=l+dp(126),w=dp(92);for(int i=0;i<4;i++)text(c,names[i],left+i*w+w/2,t+dp(38),dp(10),MUTED,Paint.Align.CENTER,true);for(int i=0;i<3;i++){float y=t+dp(44)+i*dp(44);GameWorld.Colonist q=world.colonists.get(i);text(c,q.name,l+dp(18),y+dp(28),dp(13),i==ui.selectedColonist?CYAN:INK,Paint.Align.LEFT,true);for(int j=0;j<4;j++){RectF cell=workCell(i,j,l,t);int p=q.priority(types[j]);paint.setColor(p==0?Color.rgb(43,49,54):(p==1?Color.rgb(45,128,94):Color.rgb(38,72,83)));c.drawRoundRect(cell,dp(7),dp(7),paint);text(c,p==0?"—":String.valueOf(p),cell.centerX(),cell.centerY()+dp(5),dp(15),p==1?Color.WHITE:INK,Paint.Align.CENTER,true);}}}

    /**
     * Shared by drawWork and handleUiDown so hit areas match the drawn cells. Example at density 1
     * with l=8, t=100: row 1, column 2 spans x 322–406 and y 188–232.
     */
    private RectF workCell(int row,int column,float l,float t){float left=l+dp(126),w=dp(92),top=t+dp(44)+row*dp(44);return new RectF(left+column*w+dp(4),top,left+(column+1)*w-dp(4),top+dp(44));}

    /**
     * Draws nothing without a valid selection; compact mode shows only the first trait and a
     * two-column skill grid, while the full mode adds the first thought and larger spacing.
     */
    private void drawInspector(Canvas c){if(ui.selectedColonist<0||ui.selectedColonist>=world.colonists.size())return;GameWorld.Colonist o=world.colonists.get(ui.selectedColonist);ColonyUiState.Profile p=ui.profile(ui.selectedColonist);float right=getWidth()-safeRight-dp(8),left=right-dp(hud.compact?260:310),top=worldTop()+dp(6),bottom=hud.compact?Math.min(worldBottom()-dp(6),top+dp(150)):worldBottom()-dp(8);paint.setColor(Color.argb(238,13,30,41));c.drawRoundRect(left,top,right,bottom,dp(11),dp(11),paint);inspectClose.set(right-dp(44),top+dp(4),right-dp(4),top+dp(44));drawIconButton(c,inspectClose,"×",false);if(hud.compact){text(c,o.name,left+dp(11),top+dp(20),dp(15),CYAN,Paint.Align.LEFT,true);text(c,p.role+(o.drafted?" • DRAFTED":""),left+dp(11),top+dp(36),dp(9),MUTED,Paint.Align.LEFT,false);float mid=left+(right-left)/2;statBar(c,left+dp(11),top+dp(52),mid-left-dp(17),"HP",o.health/100f,Color.rgb(108,225,136));statBar(c,mid+dp(3),top+dp(52),right-mid-dp(13),"FOCUS",o.mood/100f,AMBER);text(c,"Food "+(int)o.hunger+"  Rest "+(int)o.energy+"  Comfort "+(int)o.comfort,left+dp(11),top+dp(80),dp(10),INK,Paint.Align.LEFT,false);text(c,o.traits.isEmpty()?"Unmarked":o.traits.iterator().next().name().replace('_',' '),left+dp(11),top+dp(101),dp(10),INK,Paint.Align.LEFT,true);ColonySystems.Skill[] compactSkills={ColonySystems.Skill.BUILD,ColonySystems.Skill.GATHER,ColonySystems.Skill.CRAFT,ColonySystems.Skill.COMBAT};for(int i=0;i<4;i++){float x=left+dp(11)+i%2*dp(120),y=top+dp(122)+i/2*dp(18);text(c,compactSkills[i].name()+" "+o.skill(compactSkills[i]),x,y,dp(10),i==0?AMBER:INK,Paint.Align.LEFT,true);} return;}text(c,o.name,left+dp(14),top+dp(24),dp(18),CYAN,Paint.Align.LEFT,true);text(c,p.role+(o.drafted?"  •  DRAFTED":""),left+dp(14),top+dp(43),dp(11),MUTED,Paint.Align.LEFT,false);float midX=left+(right-left)/2;statBar(c,left+dp(14),top+dp(62),midX-left-dp(24),"HEALTH",o.health/100f,Color.rgb(108,225,136));statBar(c,midX+dp(4),top+dp(62),right-midX-dp(18),"FOCUS",o.mood/100f,AMBER);text(c,"NEEDS  Food "+(int)o.hunger+"  Rest "+(int)o.energy+"  Comfort "+(int)o.comfort,left+dp(14),top+dp(96),dp(11),INK,Paint.Align.LEFT,false);String trait=o.traits.isEmpty()?"Unmarked":o.traits.iterator().next().name().replace('_',' ');text(c,trait+"  •  "+(o.thoughts.isEmpty()?"Steady at the haven":o.thoughts.get(0).label),left+dp(14),top+dp(119),dp(11),INK,Paint.Align.LEFT,false);ColonySystems.Skill[] skills={ColonySystems.Skill.BUILD,ColonySystems.Skill.GATHER,ColonySystems.Skill.CRAFT,ColonySystems.Skill.COMBAT};for(int i=0;i<4;i++){float x=left+dp(14)+i%2*dp(145),y=top+dp(143)+i/2*dp(22);text(c,skills[i].name()+" "+o.skill(skills[i]),x,y,dp(11),i==0?AMBER:INK,Paint.Align.LEFT,true);}}

    /**
     * The number is the truncated percentage, so 0.876 shows as 87.
     */
    private void statBar(Canvas c,float x,float y,float w,String label,float v,int color){text(c,label,x,y,dp(11),MUTED,Paint.Align.LEFT,true);meter(c,x,y+dp(9),w,v,color);text(c,String.valueOf((int)(v*100)),x+w,y,dp(11),INK,Paint.Align.RIGHT,true);}
    /**
     * Fill is clamped to 0..1 of the track width.
     */
    private void meter(Canvas c,float x,float y,float w,float v,int color){paint.setColor(Color.rgb(41,55,61));c.drawRoundRect(x,y,x+w,y+dp(6),dp(3),dp(3),paint);paint.setColor(color);c.drawRoundRect(x,y,x+w*Math.max(0,Math.min(1,v)),y+dp(6),dp(3),dp(3),paint);}

    /**
     * The beacon countdown rounds up, so 0.2 s left shows 1s; a finished game covers the whole
     * screen until a tap starts over.
     */
    private void drawFeedback(Canvas c){if(ui.toastSeconds>0){float toastWidth=Math.min(dp(460),getWidth()-dp(40));float y=worldBottom()-dp(46);paint.setColor(Color.argb(232,15,32,41));c.drawRoundRect(getWidth()/2-toastWidth/2,y-dp(26),getWidth()/2+toastWidth/2,y+dp(14),dp(10),dp(10),paint);text(c,ui.toast,getWidth()/2,y,dp(14),INK,Paint.Align.CENTER,true);} if(world.messageTime>0)text(c,world.message,getWidth()/2,worldTop()+dp(28),dp(14),Color.WHITE,Paint.Align.CENTER,true); if(world.beaconCharge>=0&&world.result==GameWorld.Result.PLAYING)text(c,"BEACON HOLD  "+Math.max(0,(int)Math.ceil(world.beaconCharge))+"s",getWidth()/2,worldTop()+dp(53),dp(18),CYAN,Paint.Align.CENTER,true); if(world.result!=GameWorld.Result.PLAYING){paint.setColor(Color.argb(225,4,10,17));c.drawRect(0,0,getWidth(),getHeight(),paint);text(c,world.result==GameWorld.Result.WON?"HAVEN SECURED":"COLONY LOST",getWidth()/2,getHeight()/2,dp(42),world.result==GameWorld.Result.WON?CYAN:Color.rgb(255,100,100),Paint.Align.CENTER,true);text(c,"Tap to begin a new landing",getWidth()/2,getHeight()/2+dp(42),dp(20),INK,Paint.Align.CENTER,false);}}

    /**
     * Hidden while the chronicle is open; tutorialSkip is positioned only when the card is drawn.
     */
    private void drawTutorial(Canvas c){if(!tutorial.visible()||chronicleOpen)return;float left=safeLeft+dp(8),top=worldTop()+dp(6),right=Math.min(getWidth()-safeRight-dp(8),left+dp(hud.compact?600:630)),bottom=top+dp(hud.compact?58:80);paint.setColor(Color.argb(245,12,29,39));c.drawRoundRect(left,top,right,bottom,dp(10),dp(10),paint);if(hud.compact){text(c,tutorial.title(),left+dp(12),top+dp(20),dp(12),CYAN,Paint.Align.LEFT,true);text(c,tutorial.instruction(),left+dp(12),top+dp(41),dp(11),Color.WHITE,Paint.Align.LEFT,false);tutorialSkip.set(right-dp(78),top+dp(7),right-dp(7),bottom-dp(7));drawNav(c,tutorialSkip,"SKIP",false);}else{text(c,tutorial.title(),left+dp(16),top+dp(25),dp(14),CYAN,Paint.Align.LEFT,true);text(c,tutorial.instruction(),left+dp(16),top+dp(54),dp(14),Color.WHITE,Paint.Align.LEFT,false);tutorialSkip.set(right-dp(88),top+dp(11),right-dp(10),top+dp(57));drawNav(c,tutorialSkip,"SKIP",false);}}

    /**
     * The pinch detector gets events only outside designate mode, so pinching cannot zoom while an
     * area is dragged. Skip, game-over restart and UI buttons are tested before any drag starts.
     * Pans need 10 dp of Manhattan movement from the down point; after that the camera moves
     * against the finger in tile units, for example 72 px right at tile 36 lowers camX by 2. A
     * short tap inside the world band goes to handleWorldTap; a cancelled area drag clears the
     * area.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(ui.designateMode==ColonyUiState.DesignateMode.NONE)scale.onTouchEvent(e);float x=e.getX(),y=e.getY();int action=e.getActionMasked();if(action==MotionEvent.ACTION_DOWN&&tutorial.visible()&&tutorialSkip.contains(x,y)){tutorial.skip();tap();return true;}if(world.result!=GameWorld.Result.PLAYING&&action==MotionEvent.ACTION_UP){performClick();world=new GameWorld(84621L);selectedX=selectedY=-1;cancelDesignation(false);if(host!=null)host.save(world,false);return true;}if(action==MotionEvent.ACTION_DOWN){if(handleUiDown(x,y))return true;downX=lastX=x;downY=lastY=y;dragging=true;moved=false;if(ui.designateMode!=ColonyUiState.DesignateMode.NONE&&inWorld(y)){int[]p=tileAt(x,y);area.begin(p[0],p[1],designationShape());designating=true;invalidate();}return true;}if(action==MotionEvent.ACTION_MOVE&&dragging&&!scale.isInProgress()){if(designating){int[]p=tileAt(x,y);area.update(p[0],p[1]);moved=true;invalidate();return true;}float dx=x-lastX,dy=y-lastY;if(Math.abs(x-downX)+Math.abs(y-downY)>dp(10))moved=true;if(moved){camX-=dx/tile;camY-=dy/tile;tutorial.onPan();}lastX=x;lastY=y;return true;}if((action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)&&dragging){dragging=false;if(designating){designating=false;if(action==MotionEvent.ACTION_CANCEL)area.clear();else{int[]p=tileAt(x,y);area.update(p[0],p[1]);performClick();haptic();}invalidate();return true;}if(!moved&&inWorld(y)){performClick();handleWorldTap(x,y);}}return true;}

    /**
     * Overridden so the touch paths can report clicks for accessibility; always reports the click
     * as handled.
     */
    @Override public boolean performClick(){super.performClick();return true;}

    /**
     * While the chronicle is open it takes every touch. Otherwise designation buttons are tested
     * before cards, bar buttons and panel contents, and empty rectangles never match. Speed cycles
     * 1, 2, 4 and back to 1; work priority cycles 0 to 4 and back to 0 and autosaves when the
     * world accepts it. Returning false lets the touch start a pan or area drag.
     */
    private boolean handleUiDown(float x,float y){if(chronicleOpen){if(closePanel.contains(x,y)){chronicleOpen=false;tap();return true;}if(narrateButton.contains(x,y)){requestNarration();tap();}return true;}if(confirmButton.contains(x,y)){confirmDesignation();tap();return true;}if(cancelButton.contains(x,y)){cancelDesignation(true);return true;}for(int i=0;i<3;i++)if(pawnCards[i].contains(x,y)){selectColonist(i);return true;}if(bondButton.contains(x,y)){ui.announce(world.activateBond()?"Resonance bond unleashed":"The bond is not charged yet");tap();return true;}if(pauseButton.contains(x,y)){world.paused=!world.paused;tap();return true;}if(speedButton.contains(x,y)){world.speed=world.speed==1?2:(world.speed==2?4:1);tap();return true;}if(saveButton.contains(x,y)){if(host!=null)host.save(world,true);tap();return true;}if(soundButton.contains(x,y)){audio.toggleMuted();tap();return true;}if(ordersButton.contains(x,y)){togglePanel(ColonyUiState.Panel.ORDERS);return true;}if(buildButton.contains(x,y)){togglePanel(ColonyUiState.Panel.ARCHITECT);tutorial.onArchitectOpened();return true;}if(workButton.contains(x,y)){togglePanel(ColonyUiState.Panel.WORK);tutorial.onWorkOpened();return true;}if(chronicleButton.contains(x,y)){chronicleOpen=true;ui.panel=ColonyUiState.Panel.NONE;ui.selectedColonist=-1;cancelDesignation(false);tap();return true;}if(regionButton.contains(x,y)){cancelDesignation(false);if(host!=null)host.openRegion(world);tap();return true;}if(closePanel.contains(x,y)||inspectClose.contains(x,y)){ui.panel=ColonyUiState.Panel.NONE;ui.selectedColonist=-1;tap();return true;}if(ui.panel==ColonyUiState.Panel.ORDERS){for(int i=0;i<5;i++)if(actionButtons[i].contains(x,y)){ui.order=ColonyUiState.Order.values()[i];ui.selectedBuild=null;if(i==1)startDesignation(ColonyUiState.DesignateMode.HARVEST);else if(i==2)startDesignation(ColonyUiState.DesignateMode.HAUL);else cancelDesignation(false);ui.announce(orderMessage(i));tap();return true;}if(draftButton.contains(x,y)){GameWorld.Colonist o=world.colonists.get(ui.selectedColonist);boolean was=o.drafted;world.setDrafted(ui.selectedColonist,!was);tutorial.onDraft();ui.announce(o.name+(was?" returned to colony duty":" ready for direct orders"));tap();return true;}}if(ui.panel==ColonyUiState.Panel.ARCHITECT){for(int i=0;i<4;i++)if(categoryButtons[i].contains(x,y)){ui.category=ColonyUiState.BuildCategory.values()[i];ui.selectedBuild=null;cancelDesignation(false);tap();return true;}ColonyUiState.BuildItem[] items=ui.items(ui.category);for(int i=0;i<items.length;i++)if(itemButtons[i].contains(x,y)){ui.selectedBuild=items[i];ui.order=ColonyUiState.Order.INSPECT;startDesignation(ColonyUiState.DesignateMode.BUILD);ui.announce("Drag on the map to preview "+items[i].name);tap();return true;}}if(ui.panel==ColonyUiState.Panel.WORK){RectF frame=calculatePanelFrame(ui.panel);float l=frame.left,t=frame.top;ColonySystems.WorkType[] types={ColonySystems.WorkType.CONSTRUCT,ColonySystems.WorkType.GATHER,ColonySystems.WorkType.CRAFT,ColonySystems.WorkType.EMERGENCY};String[] labels={"BUILD","HARVEST","CRAFT","GUARD"};for(int row=0;row<3;row++)for(int column=0;column<4;column++)if(workCell(row,column,l,t).contains(x,y)){GameWorld.Colonist colonist=world.colonists.get(row);int priority=colonist.priority(types[column]);int next=priority>=4?0:priority+1;if(world.setWorkPriority(row,column,next)){ui.announce(colonist.name+" "+labels[column]+" priority "+next);if(host!=null)host.save(world,false);}tutorial.onWorkPriority();tap();return true;}}return false;}

    /**
     * Messages follow the same index order as the order buttons.
     */
    private String orderMessage(int i){return i==0?"Inspect mode":i==1?"Drag a harvest area":i==2?"Drag over loose supplies to haul":i==3?"Tap terrain to move":"Tap a hostile to focus attack";}
    /**
     * Tapping the open panel's button closes it; opening any panel closes the chronicle.
     */
    private void togglePanel(ColonyUiState.Panel p){chronicleOpen=false;ui.panel=ui.panel==p?ColonyUiState.Panel.NONE:p;tap();}
    /**
     * Closing the panel lets drawPanel show the inspector for the new selection.
     */
    private void selectColonist(int i){ui.selectedColonist=i;ui.panel=ColonyUiState.Panel.NONE;tutorial.onColonistSelected();ui.announce(world.colonists.get(i).name+" selected");tap();}

    /**
     * Inverts wx and wy: with width 1280, tile 36 and camX 20, x=676 gives (676-640)/36+20 = 21. A
     * pending build places directly; under the inspect order a tap on a colonist selects it. Move
     * and attack need a drafted colonist. Otherwise a finished fabricator queues one nutrient
     * pack, and any other tile is just announced.
     */
    private void handleWorldTap(float x,float y){int gx=(int)((x-getWidth()/2f)/tile+camX),gy=(int)((y-worldTop()-(worldBottom()-worldTop())/2f)/tile+camY);if(gx<0||gy<0||gx>=GameWorld.WIDTH||gy>=GameWorld.HEIGHT)return;selectedX=gx;selectedY=gy;selectionPulse=0;if(ui.selectedBuild!=null){placeBuild(gx,gy);return;}int colonist=colonistAt(gx,gy);if(colonist>=0&&ui.order==ColonyUiState.Order.INSPECT){selectColonist(colonist);return;}if(ui.selectedColonist<0)ui.selectedColonist=0;if(ui.order==ColonyUiState.Order.GATHER){world.setTool(GameWorld.Tool.GATHER);boolean before=world.canGather(gx,gy);world.command(gx,gy);if(before)tutorial.onGather();}else if(ui.order==ColonyUiState.Order.MOVE){if(!world.colonists.get(ui.selectedColonist).drafted){ui.announce("Draft "+world.colonists.get(ui.selectedColonist).name+" before direct movement");return;}ui.announce(world.commandColonist(ui.selectedColonist,"move",gx,gy)?"Move order confirmed":"Move marker set — direct movement awaits simulation support");tutorial.onOrder();}else if(ui.order==ColonyUiState.Order.ATTACK){if(!world.colonists.get(ui.selectedColonist).drafted){ui.announce("Draft a settler before issuing attack orders");return;}ui.announce(world.commandColonist(ui.selectedColonist,"attack",gx,gy)?"Hostile marked":"Focus marker set — settlers engage nearby threats");tutorial.onOrder();}else{ColonySystems.Blueprint structure=world.structureAt(gx,gy);if(structure!=null&&structure.complete&&structure.type==ColonySystems.StructureType.FABRICATOR){ColonySystems.ProductionJob job=world.queueProduction(structure.id,ColonySystems.Recipe.NUTRIENT_PACK,1);ui.announce(job==null?"Need 5 food for a nutrient pack":"Nutrient pack queued at fabricator");return;}ui.announce("Terrain "+gx+", "+gy+" selected");}}
    /**
     * Matches a colonist by the tile its position truncates to.
     */
    private int colonistAt(int x,int y){for(int i=0;i<world.colonists.size();i++){GameWorld.Colonist o=world.colonists.get(i);if((int)o.x==x&&(int)o.y==y)return i;}return -1;}

    /**
     * Clears any earlier area and the tile selection and closes the panel so the map is free to
     * drag on.
     */
    private void startDesignation(ColonyUiState.DesignateMode mode){ui.designateMode=mode;area.clear();ui.panel=ColonyUiState.Panel.NONE;selectedX=selectedY=-1;}
    /**
     * With announce set, the pending build is also dropped, so the next tap does not place it.
     */
    private void cancelDesignation(boolean announce){ui.designateMode=ColonyUiState.DesignateMode.NONE;area.clear();designating=false;if(announce){ui.selectedBuild=null;ui.announce("Designation cancelled");tap();}}
    private boolean inWorld(float y){return y>worldTop()&&y<worldBottom();}
    /**
     * Same conversion as handleWorldTap but clamped to the grid, so a drag past the map edge stops
     * at the border tile.
     */
    private int[] tileAt(float x,float y){int gx=Math.max(0,Math.min(39,(int)((x-getWidth()/2f)/tile+camX)));int gy=Math.max(0,Math.min(27,(int)((y-worldTop()-(worldBottom()-worldTop())/2f)/tile+camY)));return new int[]{gx,gy};}
    /**
     * Barrier and door builds drag as a line and everything else as a rectangle.
     */
    private AreaDesignation.Shape designationShape(){return ui.designateMode==ColonyUiState.DesignateMode.BUILD&&ui.selectedBuild!=null&&(ui.selectedBuild.id.equals("barrier")||ui.selectedBuild.id.equals("door"))?AreaDesignation.Shape.LINE:AreaDesignation.Shape.RECTANGLE;}
    private String designationLabel(){if(ui.designateMode==ColonyUiState.DesignateMode.HARVEST)return "HARVEST";if(ui.designateMode==ColonyUiState.DesignateMode.HAUL)return "PICKUP";return ui.selectedBuild==null?"BUILD":ui.selectedBuild.name.toUpperCase(Locale.US);}
    private boolean loosePileAt(int x,int y){for(ColonySystems.ResourcePile p:world.resourcePiles)if(!p.stored&&(int)p.x==x&&(int)p.y==y)return true;return false;}
    /**
     * Storage accepts any non-water tile; a beacon needs a one-tile area on grass with no wall;
     * other builds need grass with no wall and no structure.
     */
    private boolean buildTileValid(AreaDesignation.TilePoint p){if(ui.selectedBuild==null)return false;if(ui.selectedBuild.id.equals("storage"))return world.tiles[p.x][p.y]!=GameWorld.Tile.WATER;if(ui.selectedBuild.id.equals("beacon"))return area.tiles().size()==1&&world.tiles[p.x][p.y]==GameWorld.Tile.GRASS&&!world.walls[p.x][p.y];return world.tiles[p.x][p.y]==GameWorld.Tile.GRASS&&!world.walls[p.x][p.y]&&world.structureAt(p.x,p.y)==null;}
    /**
     * Used only for the preview label; confirmDesignation repeats the checks when applying.
     */
    private int validDesignationCount(){int count=0;for(AreaDesignation.TilePoint p:area.tiles())if(ui.designateMode==ColonyUiState.DesignateMode.HARVEST?world.canGather(p.x,p.y):ui.designateMode==ColonyUiState.DesignateMode.HAUL?loosePileAt(p.x,p.y):buildTileValid(p))count++;return count;}
    /**
     * Storage becomes one stockpile over the area's bounding box, so a 3×2 drag counts 6 tiles.
     * Harvest falls back to a gather command when designateHarvest is not available, while haul
     * counts a tile only if designateHaul accepts one of its loose piles. The area is cleared only
     * when something was accepted, so a rejected drag stays visible for adjusting, and the mode
     * stays active either way.
     */
    private void confirmDesignation(){if(!area.active()){ui.announce("Drag across one or more map tiles first");return;}int accepted=0;if(ui.designateMode==ColonyUiState.DesignateMode.BUILD&&ui.selectedBuild!=null&&ui.selectedBuild.id.equals("storage")){if(world.addStockpile(area.left(),area.top(),area.right()-area.left()+1,area.bottom()-area.top()+1,EnumSet.allOf(ColonySystems.ResourceType.class))!=null)accepted=(area.right()-area.left()+1)*(area.bottom()-area.top()+1);}else for(AreaDesignation.TilePoint p:area.tiles()){boolean ok=false;if(ui.designateMode==ColonyUiState.DesignateMode.HARVEST&&world.canGather(p.x,p.y)){ok=invokeOptional("designateHarvest",new Class[]{int.class,int.class},p.x,p.y);if(!ok){world.setTool(GameWorld.Tool.GATHER);world.command(p.x,p.y);ok=true;}}else if(ui.designateMode==ColonyUiState.DesignateMode.HAUL){for(ColonySystems.ResourcePile pile:world.resourcePiles)if(!pile.stored&&(int)pile.x==p.x&&(int)pile.y==p.y&&invokeOptional("designateHaul",new Class[]{long.class},pile.id)){ok=true;break;}}else if(ui.designateMode==ColonyUiState.DesignateMode.BUILD&&buildTileValid(p)&&placeBuildTile(ui.selectedBuild,p.x,p.y))ok=true;if(ok)accepted++;}if(accepted>0){ui.announce(accepted+" "+designationLabel().toLowerCase(Locale.US)+" tile"+(accepted==1?"":"s")+" confirmed");if(ui.designateMode==ColonyUiState.DesignateMode.HARVEST)tutorial.onGather();else if(ui.designateMode==ColonyUiState.DesignateMode.BUILD)tutorial.onBuildPlaced();area.clear();}else ui.announce("No valid tiles were accepted by the colony");}
    // A beacon counts as placed only if it is charging and materials were spent.
    private boolean placeBuildTile(ColonyUiState.BuildItem item,int x,int y){if(item.id.equals("beacon")){int before=world.wood+world.stone+world.crystal;world.setTool(GameWorld.Tool.BEACON);world.command(x,y);return world.beaconCharge>=0&&world.wood+world.stone+world.crystal<before;}return world.placeBlueprint(item.id,x,y);}
    // Calls an optional GameWorld method by reflection; false if it is missing, fails or returns false.
    private boolean invokeOptional(String method,Class<?>[] signature,Object... arguments){try{Object result=world.getClass().getMethod(method,signature).invoke(world,arguments);return !(result instanceof Boolean)||(Boolean)result;}catch(Exception ignored){return false;}}

    /**
     * Single-tap placement rejects non-grass or walled tiles before asking the world; a beacon
     * counts as placed only if it is charging and the wood, stone and crystal total dropped.
     */
    private void placeBuild(int gx,int gy){ColonyUiState.BuildItem b=ui.selectedBuild;if(world.tiles[gx][gy]!=GameWorld.Tile.GRASS||world.walls[gx][gy]){ui.announce("Choose clear meadow terrain");return;}boolean ok;if(b.id.equals("beacon")){int before=world.wood+world.stone+world.crystal;world.setTool(GameWorld.Tool.BEACON);world.command(gx,gy);ok=world.beaconCharge>=0&&world.wood+world.stone+world.crystal<before;}else ok=world.placeBlueprint(b.id,gx,gy);if(ok){ui.announce(b.name+" designated");tutorial.onBuildPlaced();}else ui.announce("Cannot place "+b.name+" here or materials are missing");}

    /**
     * The incident's own text shows at once while the request runs. Day, id and seed are captured
     * so acceptChronicleNarrative can reject a late reply for an incident that has since changed.
     * Both callbacks post back to the UI thread, and if the host declines to start, busy is
     * cleared at once.
     */
    private void requestNarration(){if(chronicleBusy||host==null)return;ChronicleHistory.Entry event=world.latestChronicle();if(event==null){chronicleStatus="The Director is watching • first incident due by day "+world.chronicleNextDay;return;}chronicleBusy=true;chronicleStatus="Contacting the Chronicle…";chronicleTitle=event.headline;chronicleStory=event.story;chronicleSource=event.source;final long eventSeed=event.selectionSeed;final int eventDay=event.day;final String eventId=event.incidentId;ChronicleClient.Request request=new ChronicleClient.Request(event,world.colonists.size(),world.chronicleTension);boolean started=host.narrate(request,new ChronicleClient.Callback(){@Override public void onSuccess(ChronicleClient.Narrative n){post(()->{chronicleBusy=false;if(world.acceptChronicleNarrative(eventDay,eventId,eventSeed,n.title,n.story,n.tone)){chronicleTitle=n.title;chronicleStory=n.story;chronicleSource="GROK";chronicleStatus="Tone: "+n.tone;host.save(world,false);}else chronicleStatus="Incident changed • keeping local chronicle";invalidate();});}@Override public void onFailure(String m){post(()->{chronicleBusy=false;chronicleSource=event.source;chronicleStatus=m+" • showing saved chronicle";invalidate();});}});if(!started){chronicleBusy=false;chronicleStatus="A narration request is already running";}}

    /**
     * The resonance bond control beside the pawn cards: its charge, or the seconds left while it
     * runs. A tap activates a full charge.
     */
    private void drawPawnRail(Canvas c){boolean on=world.bondActiveSeconds>0;float l=pawnCards[2].right+dp(hud.compact?4:6);bondButton.set(l,pawnCards[2].top,Math.min(l+dp(hud.compact?96:112),pauseButton.left-dp(4)),pawnCards[2].bottom);drawIconButton(c,bondButton,on?"BOND "+(int)Math.ceil(world.bondActiveSeconds)+"s":"BOND "+(int)(world.bondCharge*100/GameWorld.BOND_MAX)+"%",on||world.bondCharge+0.001f>=GameWorld.BOND_MAX);meter(c,bondButton.left+dp(8),bondButton.bottom-dp(10),bondButton.width()-dp(16),on?world.bondActiveSeconds/GameWorld.BOND_DURATION:world.bondCharge/GameWorld.BOND_MAX,CYAN);}
    /**
     * Greedy word wrap measured with the current paint: newlines count as spaces, lines sit 1.35 ×
     * size apart, and text past maxLines is dropped. A single word wider than w still gets a line
     * of its own.
     */
    private void drawWrapped(Canvas c,String s,float x,float y,float w,float size,int color,int maxLines){if(s==null)return;paint.setTextSize(size);paint.setTypeface(Typeface.DEFAULT);String[]words=s.replace('\n',' ').split("\\s+");StringBuilder b=new StringBuilder();int line=0;for(String word:words){String next=b.length()==0?word:b+" "+word;if(paint.measureText(next)>w&&b.length()>0){text(c,b.toString(),x,y+line*size*1.35f,size,color,Paint.Align.LEFT,false);line++;b.setLength(0);b.append(word);if(line>=maxLines)return;}else{if(b.length()>0)b.append(' ');b.append(word);}}if(line<maxLines&&b.length()>0)text(c,b.toString(),x,y+line*size*1.35f,size,color,Paint.Align.LEFT,false);}
    private void haptic(){performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);}
    /**
     * Standard feedback for any control: tap sound, haptic and a redraw.
     */
    private void tap(){audio.play(GameAudioManager.Cue.TAP);haptic();invalidate();}
    /**
     * Keeps the camera centre between tiles 1 and 39 horizontally and 1 and 27 vertically.
     */
    private void clampCamera(){camX=Math.max(1,Math.min(39,camX));camY=Math.max(1,Math.min(27,camY));}
    /**
     * Tile x to screen pixels, with camX at the horizontal centre of the view.
     */
    private float wx(float x){return getWidth()/2f+(x-camX)*tile;}
    /**
     * Tile y to screen pixels, with camY at the vertical centre of the world band, not of the
     * whole view.
     */
    private float wy(float y){return worldTop()+(worldBottom()-worldTop())/2f+(y-camY)*tile;}
    private float dp(float v){return v*density;}
    /**
     * Alignment goes back to LEFT afterward so later measurements and drawing with the shared
     * paint start left-aligned.
     */
    private void text(Canvas c,String s,float x,float y,float sp,int color,Paint.Align a,boolean bold){paint.setTextAlign(a);paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);paint.setTextSize(sp);paint.setColor(color);c.drawText(s,x,y,paint);paint.setTextAlign(Paint.Align.LEFT);}
    /**
     * Placeholders go in first for keys that must always resolve; the asset loads that follow
     * replace them when their files decode.
     */
    private void loadSprites(){sprites.put("MISSING",placeholder(-11261347,-35608,"missing"));sprites.put("BERRY",placeholder(-13541562,-1221754,"berry"));sprites.put("WALL",placeholder(-10599373,-4679835,"wall"));sprites.put("COLONIST",placeholder(-14928825,-11130,"person"));sprites.put("DOWN",placeholder(-13489101,-8956838,"person"));sprites.put("ENEMY",placeholder(-13362363,-2335256,"enemy"));load("MEADOW_TERRAIN",AssetCatalog.MEADOW_SOIL);load("ROCK_TERRAIN",AssetCatalog.SOIL_ROCK);load("CRYSTAL_TREE",AssetCatalog.CRYSTAL_TREE);load("ORE",AssetCatalog.ORE_BOULDER);load("CRASHED_POD",AssetCatalog.CRASHED_POD);load("CAMPFIRE",AssetCatalog.CAMPFIRE);load("SHELTER",AssetCatalog.SHELTER);load("WORKBENCH",AssetCatalog.WORKBENCH);load("BERRY","art/local/berry_bush.png");load("WALL","art/local/barrier.png");load("ENEMY","art/local/void_stalker.png");load("BEACON","art/local/haven_beacon.png");
load("BLUEPRINT","art/local/v02/blueprint_hologram.png");load("FABRICATOR","art/local/v02/fabricator.png");load("RESOURCE_STACK","art/local/v02/resource_stack.png");load("REST_POD","art/local/v02/rest_pod.png");load("DOOR","art/local/v02/sealed_door.png");load("MULTI",AssetCatalog.DESIGNATION_MULTI);load("NURSERY",AssetCatalog.NURSERY_CRADLE);load("GROW_BED",AssetCatalog.GROW_BED);
// Loads every colonist frame key (4 states × 4 directions, with 4, 8, 9 and 9 frames) for 120
// entries, each key also serving as its asset path.
String[] states={"idle","walking","using-tool","melee"}; String[] dirs={"north","south","east","west"}; for(String s:states)for(String d:dirs){ int max=s.equals("idle")?4:(s.equals("walking")?8:9); for(int f=0;f<max;f++){String k=AssetCatalog.colonistFrame(s,d,f); load(k,k);} }}
    /**
     * A missing or undecodable asset leaves any existing entry untouched; DENSITY_NONE keeps the
     * bitmap's own pixel size, with no density scaling.
     */
    private void load(String key,String path){try(InputStream in=getContext().getAssets().open(path)){Bitmap b=BitmapFactory.decodeStream(in);if(b!=null){b.setDensity(Bitmap.DENSITY_NONE);sprites.put(key,b);}}catch(IOException ignored){}}
    /**
     * Builds a 16×16 sprite in a body colour with a simple accent shape per kind; any other kind
     * gets a diagonal cross.
     */
    private Bitmap placeholder(int body,int accent,String kind){Bitmap b=Bitmap.createBitmap(16,16,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);Paint p=new Paint();p.setColor(body);c.drawRect(0,0,16,16,p);p.setColor(accent);if(kind.equals("berry")){c.drawRect(7,5,9,15,p);c.drawCircle(5,6,3,p);c.drawCircle(11,7,3,p);}else if(kind.equals("wall"))c.drawRect(1,4,15,13,p);else if(kind.equals("person")){c.drawCircle(8,4,3,p);c.drawRect(5,7,11,14,p);}else if(kind.equals("enemy")){c.drawCircle(8,8,6,p);p.setColor(Color.WHITE);c.drawRect(4,6,6,8,p);c.drawRect(10,6,12,8,p);}else{p.setStrokeWidth(2);c.drawLine(2,2,14,14,p);c.drawLine(14,2,2,14,p);}return b;}
}
