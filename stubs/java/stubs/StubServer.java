/*
 * What the two stand-in servers (ContentServer, AdServer) share: a small HTTP server on the JDK's
 * com.sun.net.httpserver that records every request, answers through route(), and 404s the rest.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each exchange is recorded before routing, with a non-empty POST body joined onto the raw query
 * by '&', so requests() lists a call even when route() throws. A RuntimeException from route()
 * becomes a 500 carrying the exception text, and a HEAD request gets headers but no body. listen()
 * must run before port() or stop(), which use the server and pool it creates. route() gets the
 * query arguments URL-decoded, or the raw pair when decoding fails.
 */
abstract class StubServer {

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService pool;

    /** Binds the loopback port (0 = any free port) and starts answering. */
    protected void listen(int port, String name) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The answer to a request, or null for an unknown path. */
    protected abstract Reply route(HttpExchange ex, String path, Map<String, String> args);

    /** What a recorded request starts with, before its path. */
    protected String recordPrefix(HttpExchange ex) {
        return "";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Every request received so far, in order, as path?query (a POST form body is appended to the query). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && !form.isEmpty()) {
                query = query == null || query.isEmpty() ? form : query + "&" + form;
            }
            String record = recordPrefix(ex) + ex.getRequestURI().getRawPath();
            if (query != null && !query.isEmpty()) record += "?" + query;
            requests.add(record);

            Reply r;
            try {
                r = route(ex, ex.getRequestURI().getPath(), parseArgs(query));
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            if (r == null) {
                System.err.println(getClass().getSimpleName() + ": 404 " + ex.getRequestMethod() + " " + record);
                r = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, head ? -1 : r.body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parseArgs(String query) {
        Map<String, String> args = new LinkedHashMap<>();
        if (query == null) return args;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                args.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                args.put(k, v);
            }
        }
        return args;
    }

    /** A few KB shaped as an mp4: an ftyp box and a free box. */
    static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(4096);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(4096 - 24).put("free".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }
}
