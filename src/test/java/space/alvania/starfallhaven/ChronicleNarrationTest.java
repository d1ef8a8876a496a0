/*
 * Drives chronicle narration end to end. A landed world from Touch runs its chronicle, HavenView
 * opens the chronicle panel, and narration is requested from a FakeChronicle service. The test
 * then polls the view's status text until the expected outcome appears. One test checks that a
 * good reply replaces the entry's headline and story, sets its source and reaches the save file.
 * The other checks that an HTTP failure and a reply missing its tone keep the local story and
 * report the reason.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** C8: a chronicle incident narrated through HavenView, MainActivity and ChronicleClient. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChronicleNarrationTest {
    /**
     * Kept in a field so the tests can read the view's fields after narrate returns.
     */
    private HavenView view;

    /** Opens the chronicle of a colony with one local incident and asks for its story. */
    private ChronicleHistory.Entry narrate(String wanted) throws Exception {
        GameWorld world = Touch.landed();
        world.runChronicle();
        view = Touch.colony(world);
        Touch.tap(view, "chronicleButton");
        // Taps narrate only when opening the panel did not already start a request.
        if (!Touch.<Boolean>field(view, "chronicleBusy")) Touch.tap(view, "narrateButton");
        // Polls up to 200 times at 25ms, about 5 seconds, idling the main looper so callbacks
        // posted to it can run.
        for (int i = 0; i < 200 && !Touch.<String>field(view, "chronicleStatus").contains(wanted); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(Touch.field(view, "chronicleStatus"), Touch.<String>field(view, "chronicleStatus").contains(wanted));
        return view.world().latestChronicle();
    }

    @Test public void theReplyReplacesTheStoryAndIsSaved() throws Exception {
        try (FakeChronicle service = new FakeChronicle(200,
                "{\"title\":\"Glow \\\"Tide\\\"\",\"story\":\"Day two\\nwas bright.\",\"tone\":\"calm\"}", 0)) {
            ChronicleHistory.Entry entry = narrate("Tone: calm");
            // The request must carry the incident id upper-cased with hyphens as underscores, so
            // "crop-blight" becomes "CROP_BLIGHT".
            assertTrue(service.request, service.request.contains("\"event\":\"" + entry.incidentId.toUpperCase().replace('-', '_') + "\""));
            assertEquals("GROK", entry.source);
            assertEquals("Glow \"Tide\"", entry.headline);
            assertEquals("Day two\nwas bright.", entry.story);
            assertEquals("GROK", Touch.field(view, "chronicleSource"));
            // A new store reads the file back, showing that the narrated entry was saved, not just
            // held in memory.
            assertEquals("GROK", new GameSaveStore(RuntimeEnvironment.getApplication()).load().latestChronicle().source);
        }
    }

    @Test public void failuresKeepTheLocalStoryAndSayWhy() throws Exception {
        // Each case lists the HTTP status, the reply body and the reason the status line must
        // show.
        String[][] cases = { { "500", "{}", "Chronicle service returned HTTP 500" },
                             { "200", "{\"title\":\"T\",\"story\":\"S\"}", "Missing tone" } };
        for (String[] failure : cases) {
            // Each case gets its own fake service, closed before the next case starts.
            try (FakeChronicle ignored = new FakeChronicle(Integer.parseInt(failure[0]), failure[1], 0)) {
                // The status must pair the reason with the fallback suffix.
                ChronicleHistory.Entry entry = narrate(failure[2] + " • showing saved chronicle");
                assertEquals("LOCAL", entry.source);
                assertEquals(entry.story, Touch.field(view, "chronicleStory"));
                assertEquals("LOCAL", Touch.field(view, "chronicleSource"));
            }
        }
    }
}
