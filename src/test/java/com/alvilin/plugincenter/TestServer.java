/*
 * Serves bodies from memory, keyed by exact request path, and records every path in arrival order
 * so tests can count requests. The hold and missingBytes fields let a test delay or cut short
 * plug-in downloads.
 */
package com.alvilin.plugincenter;

import com.alvilin.plugincenter.service.updater.AbstractUpdater;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The config server for the tests: serves what the test puts on 127.0.0.1, 404 for the rest. */
public class TestServer {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    /** While set, answers for /files/ wait until it is counted down. */
    public volatile CountDownLatch hold;
    /** Bytes left out of each answer, after a Content-Length of the whole. */
    public volatile int missingBytes;

    public TestServer() throws Exception {
        // Port 0 makes the system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a held /files/ answer does not block config requests arriving
        // meanwhile.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The md5 of content as the updater computes it. */
    public static String md5(String content) {
        // Uses the updater's own helper, so the expected values match its output exactly.
        return AbstractUpdater.getMD5StringOfInputStream(
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            // Recorded before any wait, so a test can see a held request arrive.
            mRequests.add(path);
            CountDownLatch latch = hold;
            if (latch != null && path.startsWith("/files/")) {
                // Waits at most 10 s, then answers anyway.
                latch.await(10, TimeUnit.SECONDS);
            }
            byte[] body = mFiles.get(path);
            if (body == null) {
                // A length of −1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                // For example, a 12-byte body with missingBytes 3 announces 12 and writes 9; if
                // missingBytes exceeds the length, write throws and the catch ends the answer.
                exchange.getResponseBody().write(body, 0, body.length - missingBytes);
            }
        } catch (Exception e) {
            // the client went away, or the answer was cut short on purpose
        } finally {
            // Closes on every path, which ends an answer even when it is cut short.
            exchange.close();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void put(String path, byte[] body) {
        mFiles.put(path, body);
    }

    public void put(String path, String body) {
        put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public int requests(String path) {
        int count = 0;
        for (String request : mRequests) {
            // Paths come from getPath, so a query string never affects the match.
            if (request.equals(path)) {
                count++;
            }
        }
        return count;
    }

    public List<String> requests() {
        // Returns the live list, which only grows, so indexes taken earlier stay valid for
        // subList.
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }
}
