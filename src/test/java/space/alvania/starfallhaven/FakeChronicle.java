/*
 * Starts a local HTTP server on the port and path taken from the starfall.chronicle system
 * property, so code under test that reads the same property talks to it. Every request to that
 * path is read in full, stored in request, held for delayMs, then answered with the fixed status
 * and UTF-8 body; close stops the server.
 */
package space.alvania.starfallhaven;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** A Chronicle server on this machine at the address the tests' setting names; it gives one fixed answer. */
final class FakeChronicle implements AutoCloseable {
    private final HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; it keeps
     * only the latest request body.
     */
    volatile String request;

    FakeChronicle(int status, String reply, long delayMs) throws Exception {
        URI endpoint = URI.create(System.getProperty("starfall.chronicle"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", endpoint.getPort()), 0);
        server.createContext(endpoint.getPath(), exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The delay lets tests see how a slow reply is handled; an interrupt just ends the
            // wait early.
            try { Thread.sleep(delayMs); } catch (InterruptedException ignored) { }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, so multi-byte replies are
            // framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    /**
     * A zero delay stops at once without waiting for open exchanges.
     */
    @Override public void close() { server.stop(0); }
}
