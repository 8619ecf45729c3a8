package com.garvevik.doorbell;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on loopback, at a port the system picks, that serves the bodies it is given
 * by path (404 for any other path), at once or, while held, once released.
 */
class LoopbackServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * A handler reads the latch when its request arrives. It starts at count 0 so that requests
     * are answered at once until hold(). It is volatile because handler threads read what the test
     * thread writes.
     */
    private volatile CountDownLatch held = new CountDownLatch(0);
    // the requests for served paths so far
    final AtomicInteger requests = new AtomicInteger();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0 leaves
        // the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LoopbackServer serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            try {
                // A request that arrives while held blocks its handler thread here until release()
                // counts this latch down.
                held.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and still sends the answer, so the client is not left
                // waiting.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    /** Holds back the answers of the served paths, from now until release(). */
    LoopbackServer hold() {
        held = new CountDownLatch(1);
        return this;
    }

    void release() {
        held.countDown();
    }

    @Override
    public void close() {
        // Lets held handlers finish their answers instead of blocking forever once the server
        // stops.
        release();
        server.stop(0);
    }
}
