/*
 * Serves a JSON list at /list and a JSON object at every other path from a local HttpServer on a
 * free port, counting requests, to check that RemoteData fetches once and then caches, and that it
 * falls back on a body of the wrong shape or on a stopped server.
 */
package eu.garvibex.verifier.b;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoteListTest {
    /**
     * Names Set<String> directly as the type argument, which RemoteData's constructor reads.
     */
    static class Ids extends RemoteData<Set<String>> {
        Ids(String url) {
            super(url, () -> Set.of("built-in"));
        }
    }

    @Test
    void readsTheListOnceOrFallsBack() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String body = exchange.getRequestURI().getPath().equals("/list") ? "[\"1\", \"2\"]" : "{\"not\": \"a list\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Ids ids = new Ids(base + "/list");
        assertEquals(Set.of("1", "2"), ids.get());
        assertEquals(Set.of("1", "2"), ids.get());
        // The second get is served from the cache, so the server saw one request.
        assertEquals(1, requests.get());

        // A JSON object cannot be read as a Set, so the parse fails and the fallback is used.
        assertEquals(Set.of("built-in"), new Ids(base + "/object").get());
        server.stop(0);
        // A new instance has no cache, and the stopped server refuses the connection.
        assertEquals(Set.of("built-in"), new Ids(base + "/list").get());
    }
}
