/*
 * Stand-in for the campus portal server (https://campus-portal.example) that MainActivity falls
 * back to for page routes it does not bundle and for downloads of localhost and root-relative
 * URLs. It serves the files under stubs/portal by request path, a route without an extension from
 * its .html file, with a Content-Type from the file's extension; anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PortalStub {

    public static final String HOST = "campus-portal.example";
    private static HttpsServer sServer;

    private PortalStub() {
    }

    public static synchronized void start(Path root) throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(HOST, "/", exchange -> handle(root, exchange));
        }
    }

    private static void handle(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
        if (!Files.isRegularFile(file)) {
            file = Paths.get(file + ".html");
        }
        if (!Files.isRegularFile(file)) {
            StubServer.send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        StubServer.send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }
}
