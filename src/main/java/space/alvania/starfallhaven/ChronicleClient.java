package space.alvania.starfallhaven;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bounded, single-request caller for the Starfall Chronicle service.
 * Network I/O runs on its own daemon worker and callbacks are invoked on that worker thread.
 */
public final class ChronicleClient implements AutoCloseable {
    static final String ENDPOINT = System.getProperty("starfall.chronicle", "https://chronicle.example/api/starfall-chronicle");
    static final int MAX_REQUEST_BYTES = 4 * 1024;
    static final int MAX_RESPONSE_BYTES = 8 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    public interface Callback {
        void onSuccess(Narrative narrative);
        void onFailure(String message);
    }

    public static final class Narrative {
        public final String title, story, tone;

        Narrative(String title, String story, String tone) {
            this.title = title;
            this.story = story;
            this.tone = tone;
        }
    }

    public static final class Request {
        public final String promptVersion;
        public final String incidentId;
        public final String headline;
        public final String synopsis;
        public final String tone;
        public final int day;
        public final int settlers;
        public final int tension;
        public final List<String> permittedFacts;

        public Request(ChronicleDirector.NarrativePrompt prompt) {
            if (prompt == null) throw new IllegalArgumentException("narrative prompt is required");
            promptVersion = bounded(prompt.promptVersion, 40);
            incidentId = bounded(prompt.incidentId, 48);
            headline = bounded(prompt.headline, 120);
            synopsis = bounded(prompt.synopsis, 240);
            tone = bounded(prompt.tone, 120);
            day = Math.max(1, prompt.day);
            settlers = clamp(prompt.settlers, 0, 200);
            tension = clamp(prompt.tension, 0, 100);
            List<String> facts = new ArrayList<>();
            if (prompt.permittedFacts != null) {
                for (int i = 0; i < Math.min(8, prompt.permittedFacts.size()); i++) {
                    facts.add(bounded(prompt.permittedFacts.get(i), 80));
                }
            }
            permittedFacts = Collections.unmodifiableList(facts);
        }

        public Request(ChronicleHistory.Entry entry, int settlerCount, int tensionLevel) {
            if (entry == null) throw new IllegalArgumentException("chronicle entry is required");
            promptVersion = "starfall-chronicle-1";
            incidentId = bounded(entry.incidentId, 48);
            headline = bounded(entry.headline, 120);
            synopsis = bounded(entry.story, 240);
            tone = bounded(entry.tone, 120);
            day = Math.max(1, entry.day);
            settlers = clamp(settlerCount, 0, 200);
            tension = clamp(tensionLevel, 0, 100);
            permittedFacts = Collections.emptyList();
        }
    }

    private final AtomicBoolean inFlight = new AtomicBoolean();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "chronicle-network");
            thread.setDaemon(true);
            return thread;
        }
    });

    public boolean narrate(final Request request, final Callback callback) {
        if (request == null || callback == null) {
            throw new IllegalArgumentException("request and callback are required");
        }
        if (!inFlight.compareAndSet(false, true)) return false;
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    Narrative narrative = post(request);
                    callback.onSuccess(narrative);
                } catch (Exception exception) {
                    callback.onFailure(publicError(exception));
                } finally {
                    inFlight.set(false);
                }
            }
        });
        return true;
    }

    public boolean isBusy() { return inFlight.get(); }

    @Override public void close() { executor.shutdownNow(); }

    private static Narrative post(Request request) throws IOException {
        byte[] bytes = encodeRequest(request).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_REQUEST_BYTES) {
            throw new IOException("Chronicle request is too large");
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                drainBounded(connection.getErrorStream(), 1024);
                throw new IOException("Chronicle service returned HTTP " + status);
            }
            if (connection.getContentLength() > MAX_RESPONSE_BYTES) {
                throw new IOException("Chronicle response is too large");
            }
            byte[] body = readBounded(connection.getInputStream(), MAX_RESPONSE_BYTES);
            return parseResponse(new String(body, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static String encodeRequest(Request request) {
        String event = eventEnum(request.incidentId);
        String context = request.synopsis.isEmpty() ? request.headline : request.synopsis;
        StringBuilder json = new StringBuilder(512);
        json.append("{\"event\":\"").append(escape(event)).append("\",")
            .append("\"day\":").append(request.day).append(',')
            .append("\"tension\":").append(request.tension).append(',')
            .append("\"colony\":{\"settlers\":").append(request.settlers).append(',')
            .append("\"children\":0,\"wood\":0,\"stone\":0,\"food\":0,\"crystal\":0},")
            .append("\"context\":\"").append(escape(bounded(context, 280))).append("\"}");
        return json.toString();
    }

    private static String eventEnum(String value) {
        return bounded(value, 48).toUpperCase(Locale.US).replace('-', '_');
    }

    static Narrative parseResponse(String body) throws IOException {
        if (body == null || body.length() > MAX_RESPONSE_BYTES) {
            throw new IOException("Invalid Chronicle response");
        }
        Narrative narrative = new Narrative(
                bounded(jsonString(body, "title"), 120),
                bounded(jsonString(body, "story"), 1200),
                bounded(jsonString(body, "tone"), 48));
        if (narrative.title.isEmpty() || narrative.story.isEmpty() || narrative.tone.isEmpty()) {
            throw new IOException("Chronicle response is missing required fields");
        }
        return narrative;
    }

    private static String jsonString(String json, String key) throws IOException {
        String marker = "\"" + key + "\"";
        int keyIndex = json.indexOf(marker);
        if (keyIndex < 0) throw new IOException("Missing " + key);
        int colon = json.indexOf(':', keyIndex + marker.length());
        if (colon < 0) throw new IOException("Invalid " + key);
        int index = colon + 1;
        while (index < json.length() && Character.isWhitespace(json.charAt(index))) index++;
        if (index >= json.length() || json.charAt(index) != '"') {
            throw new IOException("Invalid " + key);
        }

        StringBuilder result = new StringBuilder();
        for (index++; index < json.length(); index++) {
            char value = json.charAt(index);
            if (value == '"') return result.toString().trim();
            if (value == '\\') {
                if (index + 1 >= json.length()) throw new IOException("Invalid escape");
                char escaped = json.charAt(++index);
                switch (escaped) {
                    case '"': case '\\': case '/': result.append(escaped); break;
                    case 'b': result.append('\b'); break;
                    case 'f': result.append('\f'); break;
                    case 'n': result.append('\n'); break;
                    case 'r': result.append('\r'); break;
                    case 't': result.append('\t'); break;
                    case 'u':
                        if (index + 4 >= json.length()) {
                            throw new IOException("Invalid unicode escape");
                        }
                        try {
                            result.append((char)Integer.parseInt(json.substring(index + 1, index + 5), 16));
                        } catch (NumberFormatException exception) {
                            throw new IOException("Invalid unicode escape");
                        }
                        index += 4;
                        break;
                    default: throw new IOException("Invalid escape");
                }
            } else if (value < 0x20) {
                throw new IOException("Invalid control character");
            } else {
                result.append(value);
            }
            if (result.length() > 1400) throw new IOException("Chronicle field is too large");
        }
        throw new IOException("Unterminated " + key);
    }

    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        if (input == null) throw new IOException("Empty Chronicle response");
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(limit, 1024))) {
            byte[] buffer = new byte[1024];
            int read;
            int total = 0;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                if (total > limit) throw new IOException("Chronicle response is too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void drainBounded(InputStream input, int limit) {
        if (input == null) return;
        try { readBounded(input, limit); } catch (IOException ignored) {}
    }

    private static String publicError(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isEmpty()) return "Chronicle service unavailable";
        return bounded(message, 120);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String bounded(String value, int max) {
        if (value == null) return "";
        String cleaned = value.replace('\u0000', ' ').trim();
        return cleaned.length() > max ? cleaned.substring(0, max).trim() : cleaned;
    }

    private static String escape(String value) {
        StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"': result.append("\\\""); break;
                case '\\': result.append("\\\\"); break;
                case '\b': result.append("\\b"); break;
                case '\f': result.append("\\f"); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                default:
                    if (character < 0x20) result.append(String.format("\\u%04x", (int)character));
                    else result.append(character);
            }
        }
        return result.toString();
    }
}
