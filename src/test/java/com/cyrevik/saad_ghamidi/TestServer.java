/*
 * Serves one configurable reply over HTTP on the loopback address, so tests can fetch a URL
 * without leaving the machine. It counts requests and records the Accept header and path of the
 * latest one, for tests to check afterwards.
 */
package com.cyrevik.saad_ghamidi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A local HTTP server on 127.0.0.1 that answers every path with one reply. */
class TestServer implements HttpHandler {
    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * The reply fields are volatile because tests set them on their own thread while handle reads
     * them on the server's thread.
     */
    volatile int status = 200;
    volatile String contentType = "audio/mpeg";
    volatile byte[] body = "ID3 audio".getBytes();
    volatile String lastAccept;
    volatile String lastPath;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        lastPath = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The length is taken from body before write runs, so an override of write must send
        // exactly that many bytes.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            write(out);
        }
    }

    void write(OutputStream out) throws IOException {
        out.write(body);
    }

    void stop() {
        server.stop(0);
    }
}
