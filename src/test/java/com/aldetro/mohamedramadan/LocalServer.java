/*
 * A test HTTP server that answers each request path with the file of that name under a resources
 * directory, or 404. The content type is chosen by the file's extension, and any name that is not
 * .xml or .html is sent as audio/wav. It starts in the constructor and stops in close, so it is
 * meant for try-with-resources or a matching setUp and tearDown.
 */
package com.aldetro.mohamedramadan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves src/test/resources/server on localhost:8089, where the screens' http tracks point.
 */
final class LocalServer implements AutoCloseable {

    static final int PORT = 8089;
    private static final Path ROOT = Paths.get("src/test/resources/server");

    private final HttpServer server;

    LocalServer() throws IOException {
        // The port is fixed, so only one instance can be bound at a time; a second one fails in
        // the constructor with a bind error.
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so the path resolves under ROOT. After normalize, the
            // startsWith test keeps a path with ".." from reaching files outside ROOT.
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(ROOT) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".html") ? "text/html" : "audio/wav");
                // The body's length is known, so it is sent with a fixed length. The 404 answer
                // passes -1, which means no body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
