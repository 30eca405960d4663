/*
 * Plain JUnit tests, with no Robolectric runner. A local HttpServer answers every path with the
 * method and the echoed body plus two Vary headers, and answers /missing with a bare 404.
 * HttpConnector works in the background, so each request is followed by waitFor polling isBusy
 * before its results are read. One connector is reused across requests, which also shows that each
 * new request replaces the last result. ProcessUtility.testCommand and IabException are checked
 * briefly too.
 */
package com.miveza.android014.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtilTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole request body is read before replying, so a POST body can be echoed.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                String answer = exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Vary", "a");
                exchange.getResponseHeaders().add("Vary", "b");
                // The character count equals the byte count only because these answers are ASCII.
                exchange.sendResponseHeaders(200, answer.length());
                exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void waitFor(HttpConnector connector) throws InterruptedException {
        // Polls every 5 ms with no time limit; a request that never finishes stalls the test.
        while (connector.isBusy()) {
            Thread.sleep(5);
        }
    }

    @Test
    public void httpGetPostErrorAndFailure() throws Exception {
        HttpConnector connector = new HttpConnector();
        connector.connectByGet(base + "/", new HashMap<>());
        waitFor(connector);
        assertFalse(connector.isError());
        assertEquals(200, connector.getStatusCode());
        // A GET sends no body, so the echo ends right after the method.
        assertEquals("GET ", new String(connector.getResponse(), StandardCharsets.UTF_8));
        // The JDK's HttpURLConnection lists a repeated header's values last first.
        assertEquals("b, a", connector.getResponseHeader("Vary"));

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        connector.connectByPost(base + "/", "a=1&b=%20", header);
        waitFor(connector);
        assertEquals(200, connector.getStatusCode());
        // The body arrives as given; "%20" is not decoded or re-encoded.
        assertEquals("POST a=1&b=%20", new String(connector.getResponse(), StandardCharsets.UTF_8));

        connector.connectByGet(base + "/", new HashMap<>());
        waitFor(connector);
        // A good GET comes first, so the 404 shows that the earlier body and headers are dropped:
        // size 0 and "" for a missing header.
        connector.connectByGet(base + "/missing", new HashMap<>());
        waitFor(connector);
        assertTrue(connector.isError());
        assertEquals(404, connector.getStatusCode());
        assertEquals(0, connector.getResponseSize());
        assertEquals("", connector.getResponseHeader("Vary"));

        int port;
        // The port is bound and then closed, so nothing listens on it, the connection is refused,
        // and the status is -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        connector.connectByGet("http://127.0.0.1:" + port + "/", new HashMap<>());
        waitFor(connector);
        assertTrue(connector.isError());
        assertEquals(-1, connector.getStatusCode());
    }

    @Test
    public void testCommandTellsWhetherTheCommandStarts() {
        // "true" starts on Unix-like hosts; a command that cannot be started gives false.
        assertTrue(ProcessUtility.testCommand("true"));
        assertFalse(ProcessUtility.testCommand("no-such-command-here"));
    }

    @Test
    public void iabExceptionCarriesItsResult() {
        Exception cause = new Exception();
        // Code 6 and the message go into the IabResult, and the cause is kept.
        IabException e = new IabException(6, "billing failed", cause);
        assertEquals("billing failed", e.getMessage());
        assertEquals("billing failed", e.getResult().getMessage());
        assertSame(cause, e.getCause());
    }
}
