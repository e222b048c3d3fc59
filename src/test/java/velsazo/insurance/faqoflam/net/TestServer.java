/*
 * Runs a JDK HttpServer on a free local port that answers each path with the body and type
 * registered through serve, or with 404. Opening it points the JVM's HTTP proxy at itself and
 * close clears that again, so requests for any http host made in between land here by path.
 * requested and release let a test hold a request mid-flight and then let it go.
 */
package velsazo.insurance.faqoflam.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A web server on 127.0.0.1 for the tests. It also serves as the HTTP proxy of the app's
 * example.com addresses, so the app's own track urls reach it.
 */
class TestServer implements AutoCloseable {
    /**
     * Content type per path; a path without one is answered as audio/mpeg.
     */
    final Map<String, String> types = new HashMap<>();
    final Map<String, byte[]> bodies = new HashMap<>();
    /** Counted down on each request; an answer waits for release, when it is set. */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Volatile because the test thread sets it while server threads read it.
     */
    volatile CountDownLatch release;
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which port() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // After the first request the latch stays at zero, so further countDowns change
            // nothing.
            requested.countDown();
            try {
                if (release != null) {
                    // Waits at most ten seconds, then answers anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set on the server thread.
                Thread.currentThread().interrupt();
            }
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(exchange.getRequestURI().getPath(), "audio/mpeg"));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // HttpURLConnection uses these properties for http urls, so requests reach this port
        // carrying the original path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    TestServer serve(String path, String type, String body) {
        types.put(path, type);
        bodies.put(path, body.getBytes());
        return this;
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    @Override
    public void close() {
        // The proxy is cleared before stopping so later requests do not go to a dead port; stop(0)
        // does not wait for exchanges still in flight.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
