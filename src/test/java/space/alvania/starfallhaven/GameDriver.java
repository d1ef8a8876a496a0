/*
 * Launches MainActivity under Robolectric and plays a text script line by line, turning each
 * command into a tap, drag, pinch, real-time wait, screenshot, state dump or relaunch. After every
 * command the main looper is idled and any new toast text is printed, so the console shows what
 * each step did. Touch supplies the gestures and reaches the live screen and world; the activity
 * controller is swapped on relaunch and torn down at the end.
 */
package space.alvania.starfallhaven;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: runs MainActivity on a landscape phone screen and plays a script of commands, one a
 * line (see README). Its name keeps it out of the test suite; run it with -Dtest=GameDriver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDriver {
    /**
     * Replaced on each relaunch; every command reads the current screen through it.
     */
    private ActivityController<MainActivity> game;
    /**
     * Toasts already printed, compared with Robolectric's running count so each settle prints only
     * newer ones.
     */
    private int toasts;

    @Test public void play() throws Exception {
        // The script path defaults to example.play, resolved against the working directory.
        String script = System.getProperty("starfall.script", "example.play");
        List<String> lines = Files.readAllLines(Paths.get(script));
        game = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        for (String line : lines) {
            // A blank line splits to a single empty word, which the next check skips along with
            // lines starting with #.
            String[] word = line.trim().split("\\s+");
            if (word[0].isEmpty() || word[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            View screen = Touch.screen(game.get());
            switch (word[0]) {
                // Coordinates are screen pixels parsed as floats; a missing argument throws and
                // stops the run.
                case "tap": Touch.tap(screen, number(word, 1), number(word, 2)); break;
                case "drag": Touch.drag(screen, number(word, 1), number(word, 2), number(word, 3), number(word, 4)); break;
                case "pinch": Touch.pinch(screen, number(word, 1), number(word, 2), number(word, 3)); break;
                case "wait": waitFor(number(word, 1)); break;
                case "shot": shot(word[1]); break;
                case "state": state(); break;
                // The old activity is fully destroyed before a new one is built, so whatever
                // MainActivity keeps between launches is what the new one shows.
                case "relaunch":
                    game.pause().stop().destroy();
                    game = Robolectric.buildActivity(MainActivity.class).setup();
                    break;
                default: System.out.println("  unknown command: " + word[0]);
            }
            settle();
        }
        // Closing the activity at the end lets its pause and stop work run before the test ends.
        game.pause().stop().destroy();
        settle();
    }

    private static float number(String[] word, int index) { return Float.parseFloat(word[index]); }

    /** Real time: the game loop runs on its own thread while the main looper is idled. */
    private void waitFor(float seconds) throws InterruptedException {
        // Seconds become milliseconds, so wait 1.5 runs about 1500 ms in 50 ms sleeps, idling the
        // main looper each time so posted work and toasts appear.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) { Thread.sleep(50); settle(); }
    }

    private void settle() {
        ShadowLooper.idleMainLooper();
        // If several toasts appear between checks, only the latest text is printed, once per rise
        // in the count.
        while (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void shot(String name) throws Exception {
        // The decor view captures the whole window, panels and overlays included, not just the
        // game view.
        View window = game.get().getWindow().getDecorView();
        Bitmap bitmap = Touch.draw(window);
        // Files go to target/shots/<name>.png under the working directory; missing folders are
        // created and an existing file is overwritten.
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  wrote " + file.getPath());
    }

    private void state() {
        GameWorld world = Touch.world(game.get());
        // Fields are read while holding the world's monitor, so the printed values are not read in
        // the middle of a synchronized update.
        synchronized (world) {
            ChronicleHistory.Entry last = world.latestChronicle();
            System.out.println("  screen " + Touch.screen(game.get()).getClass().getSimpleName() + ", day " + world.day
                    + (world.isNight() ? " (night)" : "") + ", wood " + world.wood + ", stone " + world.stone
                    + ", food " + world.food + ", crystal " + world.crystal + ", " + world.result);
            System.out.println("  message: " + world.message);
            System.out.println("  chronicle: " + (last == null ? "none" : "day " + last.day + " " + last.headline
                    + " [" + last.source + "] " + last.story));
        }
    }
}
