/*
 * Shared plumbing of the stand-ins in this folder: an HTTPS server on port 443 of the address that
 * the stand-in's hostname resolves to (stubs/hosts, through -Djdk.net.hosts.file), with the
 * certificate the build makes (-Djavax.net.ssl.keyStore, the app trusts it through
 * -Djavax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

final class StubServer {

    private StubServer() {
    }

    static HttpsServer start(String host, String path, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
