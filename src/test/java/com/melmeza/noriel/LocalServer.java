/*
 * Wraps the JDK's com.sun.net.httpserver.HttpServer, bound to the loopback address on port 0 so
 * the system picks a free port. The constructor starts it at once. serve adds fixed responses per
 * path, url builds addresses from the address actually bound, and close stops it. As an
 * AutoCloseable it is used in try-with-resources, so the port is released even when an assertion
 * fails.
 */
package com.melmeza.noriel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on this machine's loopback address, on a free port, for the tests' remote
 * tracks, playlists, stream status pages and downloads.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer() throws IOException {
        // A backlog of 0 asks for the system's default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Answers GET path with the status, content type and body. */
    LocalServer serve(String path, int status, String contentType, byte[] body) {
        // HttpServer matches contexts by path prefix and rejects a second context for the same
        // path, so each path can be served only once per server.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // For HttpExchange a length of -1 means no body, while 0 would mean chunked encoding,
            // so an empty body is sent as -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LocalServer serve(String path, int status, String contentType, String body) {
        // String bodies are always encoded as UTF-8 whatever the content type declares; other
        // charsets need the byte overload.
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
