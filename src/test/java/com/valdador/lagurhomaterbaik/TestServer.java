/*
 * Serves files from src/test/resources/www over HTTP on a fixed localhost port, with the reply
 * field choosing how each later request is answered. The latch lets a test hold a reply after its
 * first half, and close counts it down before stopping, so a held reply can still finish.
 */
package com.valdador.lagurhomaterbaik;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The remote server of the app's track urls (http://localhost:18765/), serving
 * src/test/resources/www. A test can make it answer with an HTML page or an HTTP error, or hold a
 * reply halfway until {@link #release} counts down.
 */
class TestServer implements AutoCloseable {
    /**
     * FILES serves the requested file, HTML_PAGE a fixed sign-in page, NOT_FOUND a 404, and
     * HALF_THEN_WAIT the file in two halves.
     */
    enum Reply { FILES, HTML_PAGE, NOT_FOUND, HALF_THEN_WAIT }

    static final int PORT = 18765;
    /**
     * Volatile because the test thread sets it while the server's thread reads it on each request.
     */
    volatile Reply reply = Reply.FILES;
    /**
     * One-shot: after the first countdown, every later held reply runs straight through.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    private TestServer(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            Path file = Paths.get("src/test/resources/www", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A missing file or a directory gives a 404 whatever the mode; length -1 tells
            // HttpExchange there is no body.
            if (reply == Reply.NOT_FOUND || body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (reply == Reply.HTML_PAGE) {
                // The sign-in page comes with status 200, so a client can tell it from a track
                // only by its content type or body.
                body = "<html><body>Sign in first</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        file.toString().endsWith(".html") ? "text/html" : "audio/ogg");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                if (reply == Reply.HALF_THEN_WAIT) {
                    // The first half rounds down: a 1001-byte file sends 500 bytes, then 501 after
                    // the wait; the flush makes the first half reach the client before the wait
                    // starts.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    try {
                        // Waits at most 20 seconds, and sends the rest even when the wait times
                        // out.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Starts the server, waiting while another test run holds the port.
     */
    static TestServer start() throws IOException, InterruptedException {
        // Tries 121 times, 500 ms apart (about a minute), before rethrowing the BindException.
        for (int attempt = 0; ; attempt++) {
            try {
                return new TestServer(HttpServer.create(new InetSocketAddress("localhost", PORT), 0));
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Override
    public void close() {
        // Counting down first releases any held handler, so stop(0) does not leave a reply
        // hanging.
        release.countDown();
        server.stop(0);
    }
}
