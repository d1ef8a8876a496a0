/*
 * Walks the player through seven UI steps and stores the current step in SharedPreferences so
 * progress survives restarts. Each UI callback moves the step forward only when the current step
 * matches, and reaching DONE hides the console.
 */
package space.alvania.starfallhaven;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted focused tutorial. */
public final class TutorialController {
    private static final String PREFS="starfall_settings", KEY="tutorial_v2_step";
    private final SharedPreferences prefs; private Step step;
    public enum Step { SELECT, ORDERS, DRAFT, ARCHITECT, PLACE, WORK, PAN_ZOOM, DONE }
    /**
     * The stored ordinal is clamped into range, so a negative value falls back to SELECT and a
     * too-large one to DONE.
     */
    public TutorialController(Context context){ prefs=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE); step=Step.values()[Math.max(0,Math.min(prefs.getInt(KEY,0),Step.DONE.ordinal()))]; }
    public Step step(){return step;} public boolean visible(){return step!=Step.DONE;}
    /**
     * DONE is not counted, so titles run from 1 / 7 to 7 / 7.
     */
    public String title(){return "HAVEN CONSOLE  "+(step.ordinal()+1)+" / 7";}
    public String instruction(){switch(step){case SELECT:return "Tap a settler card. Inspect health, focus, needs, traits and skills.";case ORDERS:return "Open ORDERS. Choose MOVE or ATTACK for direct commands.";case DRAFT:return "Tap DRAFT to place this settler under direct control.";case ARCHITECT:return "Open ARCHITECT. Browse structures, furniture, zones and production.";case PLACE:return "Choose a blueprint, then tap clear meadow to designate it.";case WORK:return "Open WORK. Tap a priority cell to cycle 0–4.";case PAN_ZOOM:return "Drag to pan; pinch to zoom. Pause or set ×2/×4 speed above.";default:return "";}}
    public void onColonistSelected(){advanceIf(Step.SELECT);} public void onOrder(){if(step==Step.ORDERS)advance();}
    /**
     * Drafting or opening the architect while on ORDERS jumps ahead and then advances at once, so
     * onDraft lands on ARCHITECT and onArchitectOpened lands on PLACE.
     */
    public void onDraft(){if(step==Step.ORDERS)set(Step.DRAFT);advanceIf(Step.DRAFT);} public void onArchitectOpened(){if(step==Step.ORDERS)set(Step.ARCHITECT);advanceIf(Step.ARCHITECT);}
    public void onBuildPlaced(){if(step==Step.PLACE)advance();} public void onWorkOpened(){if(step==Step.PLACE)set(Step.WORK);} public void onWorkPriority(){advanceIf(Step.WORK);}
    public void onPan(){if(step==Step.PAN_ZOOM)advance();} public void onZoom(){if(step==Step.PAN_ZOOM)advance();} public void onGather(){} public void skip(){set(Step.DONE);}
    /**
     * Every change is written with apply(), which saves in the background; advance is reached only
     * from steps before DONE, so the index never runs past the enum.
     */
    private void advanceIf(Step s){if(step==s)advance();} private void advance(){set(Step.values()[step.ordinal()+1]);} private void set(Step s){step=s;prefs.edit().putInt(KEY,s.ordinal()).apply();}
}
