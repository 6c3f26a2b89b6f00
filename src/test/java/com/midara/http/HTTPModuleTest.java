/*
 * Runs HTTPModule.doHttpsRequest against a local HttpServer whose /ads handler echoes what it
 * received. Each test starts the server on a free port and stops it afterwards. A result array
 * holds the status code, the body length and the Base64 body, then pairs of lowercased header
 * names and values. The slow and broken paths, and a stopped server, cover timeouts, terminateAll,
 * server errors and unreachable hosts; each failure to connect or to wait comes back as 404 with
 * an empty body.
 */
package com.midara.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** HTTPModule against a server the test starts on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HTTPModuleTest {
    private HttpServer server;
    private String endpoint;
    /**
     * The last request line the handler saw: method, decoded query, X-Sdk header and body text,
     * separated by spaces.
     */
    private String received;
    /**
     * Opened when /ads/slow arrives, so terminateAllEndsAPendingRequest can wait until the request
     * is really pending.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ads", this::answer);
        server.start();
        // host:port without a scheme; the scheme "http" goes in as a separate argument.
        endpoint = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Echoes the method, query, a request header and the request body; /ads/slow answers after 2 s
     * and /ads/broken with 500.
     */
    private void answer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/ads/broken")) {
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        if (exchange.getRequestURI().getPath().equals("/ads/slow")) {
            // Counted down before the sleep, so a waiting thread acts while the response is still
            // being held back.
            slowArrived.countDown();
            try { Thread.sleep(2000); } catch (InterruptedException ignore) { }
        }
        received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                + exchange.getRequestHeaders().getFirst("X-Sdk") + " " + new String(exchange.getRequestBody().readAllBytes());
        byte[] body = "creative".getBytes();
        exchange.getResponseHeaders().add("X-Ad-Id", "7");
        // HEAD gets a length of -1 and no body write, because a HEAD response carries no body.
        exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
        if (!exchange.getRequestMethod().equals("HEAD")) exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Sends the query pair zone="a b" and the header X-Sdk: midara. The trailing pairs are request
     * parameters such as connectionTimeout. Type 0 is GET, 1 is POST and 2 is HEAD.
     */
    private String[] request(String location, byte[] payload, int type, String... requestParams) {
        return HTTPModule.doHttpsRequest(endpoint, location, "http", new String[]{"zone", "a b"},
                new String[]{"X-Sdk", "midara"}, requestParams, payload, type);
    }

    @Test
    public void aGetReturnsCodeLengthBase64BodyAndLowercasedHeaders() {
        String[] result = request("ads/config", null, 0);
        // The server reads the query back as "zone=a b"; the trailing space stands for an empty
        // body.
        assertEquals("GET zone=a b midara ", received);
        assertArrayEquals(new String[]{"200", "8", Base64.encodeToString("creative".getBytes(), Base64.NO_WRAP)},
                Arrays.copyOf(result, 3));
        // Headers follow the first three entries as name and value pairs, so a name sits at an odd
        // index from 3 upward and its value right after it. The expected value is "7 ", with a
        // trailing space.
        int header = Arrays.asList(result).indexOf("x-ad-id");
        assertTrue(header > 2 && header % 2 == 1);
        assertEquals("7 ", result[header + 1]);
    }

    @Test
    public void aPostSendsItsPayload() {
        assertEquals("200", request("ads/event", "{\"shown\":1}".getBytes(), 1)[0]);
        assertEquals("POST zone=a b midara {\"shown\":1}", received);
    }

    @Test
    public void aHeadHasAnEmptyBody() {
        // A HEAD gives code 200, length "0" and an empty body.
        assertArrayEquals(new String[]{"200", "0", ""}, Arrays.copyOf(request("ads/config", null, 2), 3));
        assertEquals("HEAD zone=a b midara ", received);
    }

    @Test
    public void aServerErrorReturnsItsCode() {
        assertArrayEquals(new String[]{"500", "0", ""}, Arrays.copyOf(request("ads/broken", null, 0), 3));
    }

    @Test
    public void theConnectionTimeoutParameterBoundsTheWait() {
        long start = System.nanoTime();
        // The timeout is 1 and the server holds the reply for 2 s. The call must return in under
        // 1.9 s with exactly 404, "0" and "", with no header pairs.
        String[] result = request("ads/slow", null, 0, "connectionTimeout", "1");
        assertTrue((System.nanoTime() - start) / 1000000 < 1900);
        assertArrayEquals(new String[]{"404", "0", ""}, result);
    }

    @Test
    public void terminateAllEndsAPendingRequest() throws Exception {
        // The helper thread waits until the slow request has reached the server, then calls
        // terminateAll from outside the requesting thread.
        new Thread(() -> { try { slowArrived.await(); } catch (InterruptedException ignore) { } HTTPModule.terminateAll(); }).start();
        long start = System.nanoTime();
        // The ended request reports 404, well before the 2-second sleep is over.
        assertEquals("404", request("ads/slow", null, 0)[0]);
        assertTrue((System.nanoTime() - start) / 1000000 < 1900);
    }

    @Test
    public void aPortWhereNothingListensIs404WithAnEmptyBody() {
        // With the server stopped, the connection fails and the result is just 404, "0" and "".
        server.stop(0);
        assertArrayEquals(new String[]{"404", "0", ""}, request("ads/config", null, 0));
    }
}
