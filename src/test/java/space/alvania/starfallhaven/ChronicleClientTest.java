package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** ChronicleClient's own rules: the request it sends, the replies it accepts, one request at a time. */
public class ChronicleClientTest {
    private static ChronicleClient.Request request(String story, int settlers, int tension) {
        return new ChronicleClient.Request(new ChronicleHistory.Entry(3, "crop-blight", 9L, 40, "Blight",
                story, "quiet", "LOCAL"), settlers, tension);
    }

    @Test public void theRequestIsEscapedAndBounded() {
        String json = ChronicleClient.encodeRequest(request("Say \"hi\"\\ now\nthen\ttab\u0001end", 500, -4));
        assertEquals("{\"event\":\"CROP_BLIGHT\",\"day\":3,\"tension\":0,\"colony\":{\"settlers\":200,\"children\":0,"
                + "\"wood\":0,\"stone\":0,\"food\":0,\"crystal\":0},\"context\":\"Say \\\"hi\\\"\\\\ now\\nthen\\ttab\\u0001end\"}", json);
        String longStory = "x".repeat(600);
        assertTrue(ChronicleClient.encodeRequest(request(longStory, 3, 20)).contains("\"context\":\"" + "x".repeat(240) + "\"}"));
        assertTrue(ChronicleClient.encodeRequest(request("", 3, 20)).contains("\"context\":\"Blight\""));
    }

    @Test public void repliesAreUnescapedAndChecked() throws IOException {
        ChronicleClient.Narrative narrative = ChronicleClient.parseResponse(
                "{ \"tone\" : \"bright\", \"title\":\"A \\\"B\\\" \\/ \\\\\",\"story\":\"L1\\nL2\\t\\u0041\\b\\f\\r\"}");
        assertEquals("A \"B\" / \\", narrative.title);
        assertEquals("L1\nL2\tA", narrative.story);
        assertEquals("bright", narrative.tone);
        assertEquals(120, ChronicleClient.parseResponse("{\"title\":\"" + "t".repeat(200) + "\",\"story\":\"s\",\"tone\":\"x\"}").title.length());
        String[][] bad = {
            { "{\"title\":\"a\",\"story\":\"b\"}", "Missing tone" },
            { "{\"title\":\"a\",\"story\":\"b\",\"tone\":\" \"}", "Chronicle response is missing required fields" },
            { "{\"title\":\"a\\q\",\"story\":\"b\",\"tone\":\"c\"}", "Invalid escape" },
            { "{\"title\":\"a\\u00zz\",\"story\":\"b\",\"tone\":\"c\"}", "Invalid unicode escape" },
            { "{\"title\":\"a\nb\",\"story\":\"b\",\"tone\":\"c\"}", "Invalid control character" },
            { "{\"title\":7,\"story\":\"b\",\"tone\":\"c\"}", "Invalid title" },
            { "{\"title\":\"a\",\"story\":\"b\",\"tone\":\"c", "Unterminated tone" },
            { "{\"title\":\"" + "t".repeat(1401) + "\",\"story\":\"b\",\"tone\":\"c\"}", "Chronicle field is too large" },
            { "{\"title\":\"" + "t".repeat(ChronicleClient.MAX_RESPONSE_BYTES) + "\"}", "Invalid Chronicle response" },
        };
        for (String[] reply : bad) {
            try { ChronicleClient.parseResponse(reply[0]); fail(reply[1]); }
            catch (IOException e) { assertEquals(reply[1], e.getMessage()); }
        }
    }

    @Test public void oneRequestRunsAtATime() throws Exception {
        try (FakeChronicle service = new FakeChronicle(200, "{\"title\":\"T\",\"story\":\"S\",\"tone\":\"calm\"}", 400);
             ChronicleClient client = new ChronicleClient()) {
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<String> story = new AtomicReference<>();
            ChronicleClient.Callback callback = new ChronicleClient.Callback() {
                @Override public void onSuccess(ChronicleClient.Narrative narrative) { story.set(narrative.story); done.countDown(); }
                @Override public void onFailure(String message) { story.set(message); done.countDown(); }
            };
            assertTrue(client.narrate(request("s", 3, 20), callback));
            assertTrue(client.isBusy());
            assertFalse(client.narrate(request("s", 3, 20), callback));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals("S", story.get());
        }
    }
}
