/*
 * Tests HttpClient against a real HttpServer on a loopback port, started once before all tests and
 * stopped after them. The /echo handler records the request URI, headers and body in static fields
 * and answers with the method and body, so each test can check both what the client sent and what
 * it returned. /missing always answers 404, and a port with no listener checks how a connection
 * failure is reported.
 */
package de.cm.osm2po.misc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.cm.osm2po.logging.Log;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientTest {

    private static HttpServer server;
    private static String base;
    /**
     * Volatile because the handler writes these on a server thread while the test thread reads
     * them once doRequest has returned.
     */
    private static volatile URI seenUri;
    private static volatile Headers seenHeaders;
    private static volatile byte[] seenBody;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method and the request body, e.g. "POST:{..}".
        server.createContext("/echo", ex -> {
            seenUri = ex.getRequestURI();
            seenHeaders = ex.getRequestHeaders();
            seenBody = ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.getResponseHeaders().add("Reply", "yes");
            answer(ex, 200, ex.getRequestMethod() + ":" + text(seenBody));
        });
        server.createContext("/missing", ex -> answer(ex, 404, "no such thing"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Passing the byte length to sendResponseHeaders fixes the Content-Length, and close ends the
     * exchange so the client sees a complete response.
     */
    private static void answer(final HttpExchange ex, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String text(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void getSendsParamsAndHeadersAndReturnsTheAnswer() throws Exception {
        final HttpClient.HttpClientResponse r = new HttpClient(base).addParam("city", "Berlin").addParam("n", 2)
                .addParam("q", "a b&c=\u00fc").addHeader("X-Test", "a", "b").doGetRequest("/echo");
        assertEquals("/echo", seenUri.getPath());
        // Parameter order is not fixed, so the pairs are compared as a set: the space becomes '+',
        // '&' and '=' are percent-escaped, and ü becomes its two UTF-8 bytes %C3%BC.
        assertEquals(Set.of("city=Berlin", "n=2", "q=a+b%26c%3D%C3%BC"), Set.of(seenUri.getRawQuery().split("&")));
        // The two values given to addHeader are expected to arrive as one header value, "a, b".
        assertEquals("a, b", seenHeaders.getFirst("X-Test"));
        assertEquals(200, r.httpCode);
        assertEquals("text/plain", r.mimeType);
        assertEquals(List.of("yes"), r.headers.get("Reply"));
        // A GET sends no body, so the echo is just "GET:".
        assertEquals("GET:", text(r.responseBody));
    }

    @Test
    void postSendsThePayload() throws Exception {
        final String payload = "{\"id\":7}";
        final HttpClient.HttpClientResponse r = new HttpClient(base).addContentTypeHeaderJson()
                .doPostRequest("/echo", payload.getBytes(StandardCharsets.UTF_8));
        assertEquals(payload, text(seenBody));
        assertEquals("application/json", seenHeaders.getFirst("Content-Type"));
        assertEquals("POST:" + payload, text(r.responseBody));
    }

    @Test
    void errorStatusKeepsTheCodeAndLogsToTheGivenLog() {
        final ByteArrayOutputStream logged = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        final PrintStream realErr = System.err;
        final HttpClient client;
        // System.err is captured only while the client is built with its own Log, so a non-empty
        // stderr means construction wrote there.
        System.setErr(new PrintStream(stderr, true));
        try {
            client = new HttpClient(base).setLog(new Log(new PrintStream(logged, true)));
        } finally {
            System.setErr(realErr);
        }
        final HttpClient.HttpClientResponse r = client.doRequest(HttpClient.Method.GET, "/missing", null);
        assertEquals(404, r.httpCode);
        // The 404 body "no such thing" is not returned: the expected body is empty, and the log
        // must name the path.
        assertEquals(0, r.responseBody.length);
        assertTrue(logged.toString().contains("/missing"), logged.toString());
        assertEquals(0, stderr.size());
    }

    @Test
    void failureBecomesA500Response() throws Exception {
        final int freePort;
        // The socket binds a free loopback port and is closed at once, so nothing listens there
        // and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        final HttpClient.HttpClientResponse r = new HttpClient("http://127.0.0.1:" + freePort).doGetRequest();
        // A failed connection still yields a response: code 500, text/plain, no headers, and a
        // body that carries the exception text.
        assertEquals(500, r.httpCode);
        assertEquals("text/plain", r.mimeType);
        assertNull(r.headers);
        assertTrue(text(r.responseBody).contains("ConnectException"), text(r.responseBody));
    }
}
