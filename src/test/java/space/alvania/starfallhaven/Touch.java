/*
 * Static helpers that launch MainActivity under Robolectric, optionally with a saved world, and
 * then act on the screen the activity shows. They read private fields and call private methods by
 * reflection, and they build MotionEvents for taps, drags and pinches that go to the view through
 * dispatchTouchEvent. Every gesture draws a frame first so the view's hit areas are laid out, then
 * idles the main looper so that posted work has run before the caller checks the result.
 */
package space.alvania.starfallhaven;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Drives the game the way a player does: touches on the screen shown, read back through its fields. */
final class Touch {
    /**
     * Only static members, so there is nothing to construct.
     */
    private Touch() { }

    /** Saves the given world first, when there is one, then starts the game as the launcher does. */
    static ActivityController<MainActivity> launch(GameWorld saved) throws Exception {
        // Saving comes before the activity is built, so its startup finds the saved world.
        if (saved != null) new GameSaveStore(RuntimeEnvironment.getApplication()).save(saved);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs any work posted during setup before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
        return game;
    }

    /**
     * A world from seed 84621 with its default landing site already confirmed.
     */
    static GameWorld landed() {
        GameWorld world = new GameWorld(84621L);
        world.confirmLandingSite();
        return world;
    }

    /** The colony screen of a landed world, its game loop stopped so that the test steps it. */
    static HavenView colony(GameWorld world) throws Exception {
        // The world is saved paused and the view's loop is stopped after launch; the world's own
        // flag is then cleared so the test can step it directly.
        world.paused = true;
        HavenView view = (HavenView) screen(launch(world).get());
        view.pause();
        view.world().paused = false;
        return view;
    }

    /** The screen position of a map tile's centre on the colony screen. */
    static float[] tile(HavenView view, float gx, float gy) {
        draw(view);
        // Adding 0.5 aims at the tile centre, and the private wx and wy return boxed Float values.
        return new float[] { Touch.<Float>invoke(view, "wx", gx + .5f), Touch.<Float>invoke(view, "wy", gy + .5f) };
    }

    static void tapTile(HavenView view, float gx, float gy) {
        float[] at = tile(view, gx, gy);
        tap(view, at[0], at[1]);
    }

    /** Calls a private method of the view by name, as the view itself would. */
    @SuppressWarnings("unchecked")
    static <T> T invoke(Object owner, String name, Object... arguments) {
        // Methods are matched by name and argument count only, and only among those declared on
        // the owner's own class; with same-arity overloads, whichever getDeclaredMethods lists
        // first is used.
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            try {
                method.setAccessible(true);
                return (T) method.invoke(owner, arguments);
            } catch (ReflectiveOperationException e) { throw new AssertionError(name, e); }
        }
        // Reached only when no method with that name and argument count exists.
        throw new AssertionError("no method " + name);
    }

    static View screen(Activity activity) {
        // The first child of the content frame is the view the activity last set as its screen.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static GameWorld world(Activity activity) { return field(activity, "world"); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, so inherited fields are not
            // found; the unchecked cast means a wrong type fails at the caller's assignment.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(name, e); }
    }

    /** Draws a frame first, as the screen would have, so every hit area is laid out. */
    static Bitmap draw(View view) {
        // The bitmap matches the view's size, so a view not yet laid out with zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void tap(View view, float x, float y) {
        draw(view);
        // Down and up share one point and are 60 ms apart.
        long now = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        send(view, MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void tap(View view, RectF area) {
        draw(view);
        tap(view, area.centerX(), area.centerY());
    }

    static void tap(View view, String area) { tap(view, Touch.<RectF>field(view, area)); }

    static void drag(View view, float x1, float y1, float x2, float y2) {
        draw(view);
        long now = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten moves 16 ms apart each cover a tenth of the way, so step 5 is at the midpoint and
        // the finger lifts at the end point at 180 ms.
        for (int i = 1; i <= 10; i++) send(view, MotionEvent.obtain(now, now + i * 16, MotionEvent.ACTION_MOVE,
                x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
        send(view, MotionEvent.obtain(now, now + 180, MotionEvent.ACTION_UP, x2, y2, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers around (x, y) that move apart (factor above 1) or together. */
    static void pinch(View view, float x, float y, float factor) {
        draw(view);
        long now = SystemClock.uptimeMillis();
        // Fingers start 60 px either side of the centre; with factor 2 each ends 120 px out, and
        // with factor 0.5 each ends 30 px out.
        float start = 60;
        send(view, pointers(now, now, MotionEvent.ACTION_DOWN, 1, x, y, start));
        // The second finger's index 1 is shifted into the action bits so the event marks which
        // pointer went down, and later which one lifts.
        send(view, pointers(now, now + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, start));
        for (int i = 1; i <= 10; i++) send(view, pointers(now, now + 10 + i * 16, MotionEvent.ACTION_MOVE, 2, x, y,
                start * (1 + (factor - 1) * i / 10f)));
        send(view, pointers(now, now + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, start * factor));
        send(view, pointers(now, now + 210, MotionEvent.ACTION_UP, 1, x, y, start * factor));
        ShadowLooper.idleMainLooper();
    }

    private static MotionEvent pointers(long down, long time, int action, int count, float x, float y, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i; properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half the spread left of x and pointer 1 half right, both at height y,
            // with ids 0 up to count - 1.
            coords[i].x = i == 0 ? x - half : x + half; coords[i].y = y; coords[i].pressure = 1; coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void send(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        // The event is recycled straight after dispatch, so it must not be kept or sent again.
        event.recycle();
    }
}
