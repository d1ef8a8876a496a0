/*
 * Runs the game in one activity. onCreate loads the saved world, or creates one with a fixed seed,
 * then shows the region view until a landing site is confirmed and the colony view after that. As
 * host for both views, it saves worlds, switches between them and forwards narration requests to
 * the chronicle client. Lifecycle callbacks pause the view and audio and save the world on pause
 * and stop.
 */
package space.alvania.starfallhaven;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

public final class MainActivity extends Activity implements HavenView.Host,
        RegionView.Host {
    private GameWorld world;
    private GameSaveStore saves;
    private HavenView view;
    private RegionView region;
    private GameAudioManager audio;
    private ChronicleClient chronicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureEdgeToEdge();
        saves = new GameSaveStore(this);
        audio = new GameAudioManager(this);
        chronicle = new ChronicleClient();
        try {
            world = saves.load();
            // A missing save starts a new world with seed 84621; a failed load uses the same seed.
            if (world == null) world = new GameWorld(84621L);
        } catch (Exception error) {
            world = new GameWorld(84621L);
            Toast.makeText(this, "Save could not be loaded; starting a fresh haven",
                    Toast.LENGTH_LONG).show();
        }
        // The landing flag decides which view opens first.
        if (world.landingSiteConfirmed) enterColony(world);
        else openRegion(world);
    }

    private void configureEdgeToEdge() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // On API 30 and above the window draws behind the system bars; older versions use the
        // fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
        else window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is repeated each time focus returns because the system can show the status bar
        // again.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(WindowInsets.Type.statusBars());
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (audio != null) audio.resume();
        // Only a colony view still attached to the window is resumed.
        if (view != null && view.getParent() != null) view.resume();
    }

    @Override public void onPause() {
        // The colony view may have begun a new landing: its world is the one to save.
        if (view != null) { view.pause(); world = view.world(); }
        if (world != null) save(world, false);
        if (audio != null) audio.pause();
        super.onPause();
    }

    @Override public void onStop() {
        // Saves again when stopping, and the call runs synchronously on this thread.
        if (world != null) save(world, false);
        super.onStop();
    }

    @Override public void onDestroy() {
        if (chronicle != null) chronicle.close();
        if (audio != null) audio.release();
        super.onDestroy();
    }

    @Override
    public void save(GameWorld worldToSave, boolean showConfirmation) {
        try {
            saves.save(worldToSave);
            if (showConfirmation) runOnUiThread(() ->
                    Toast.makeText(this, "Colony saved", Toast.LENGTH_SHORT).show());
        } catch (Exception error) {
            runOnUiThread(() -> Toast.makeText(this, "Could not save colony",
                    Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void openRegion(GameWorld worldToShow) {
        world = worldToShow;
        if (view != null) view.pause();
        save(world, false);
        setContentView(region = new RegionView(this, world, this));
        region.requestApplyInsets();
    }

    @Override
    public void enterColony(GameWorld worldToOpen) {
        world = worldToOpen;
        region = null;
        setContentView(view = new HavenView(this, world, this, audio,
                new TutorialController(this)));
        view.requestApplyInsets();
        if (!isFinishing()) view.resume();
    }

    @Override
    public boolean narrate(ChronicleClient.Request request,
                           ChronicleClient.Callback callback) {
        return chronicle != null && chronicle.narrate(request, callback);
    }
}
