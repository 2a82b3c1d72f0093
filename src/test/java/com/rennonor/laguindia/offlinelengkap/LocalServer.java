/*
 * An HttpServer bound to a free loopback port gives the tests three paths: /song, /page and /slow.
 * /slow sends its first 20000 bytes, then waits on a latch until release() or ten seconds before
 * sending the rest. close() releases the latch before stopping the server, so a waiting handler
 * thread finishes.
 */
package com.rennonor.laguindia.offlinelengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine's loopback address: /song answers audio, /page a web page, and
 * /slow answers audio in two parts, the second once release() is called.
 */
final class LocalServer implements AutoCloseable {
    /**
     * 20000 zero bytes, used as the audio body.
     */
    static final byte[] SONG = new byte[20000];
    private final HttpServer server;
    private final CountDownLatch released = new CountDownLatch(1);

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 4 is the byte length of "<p/>".
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full 40000 bytes up front, so the client knows the total before the
            // second half arrives.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                // The flush sends the first half to the client before the handler blocks.
                out.flush();
                // If release() is never called, the rest is still sent after ten seconds.
                released.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        // A cached pool lets a blocked /slow request run alongside other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        // Only the first call counts; the latch stays open after that.
        released.countDown();
    }

    /**
     * An address on this machine where nothing listens.
     */
    static String unreachableUrl() throws IOException {
        // The port is free when chosen; the socket closes on return, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/gone";
        }
    }

    @Override
    public void close() {
        // Releasing first lets a waiting /slow handler end before stop(0), which does not wait for
        // open exchanges.
        release();
        server.stop(0);
    }
}
