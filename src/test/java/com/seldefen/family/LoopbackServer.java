package com.seldefen.family;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * Serves bytes that a test made, on 127.0.0.1, in place of the site the audio files come from.
 */
final class LoopbackServer implements AutoCloseable {

    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default; serve
     * reads the actual port back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    /**
     * A slow answer sends half its bytes, counts down halfSent, then waits for rest.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * One latch is shared by every slow path, so once it is released, later slow responses no
     * longer pause.
     */
    final CountDownLatch rest = new CountDownLatch(1);

    LoopbackServer() throws IOException {
        server.start();
    }

    /**
     * @return the URL that answers with the status, content type and bytes
     */
    String serve(String path, int status, String contentType, byte[] body, boolean slow) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed Content-Length equal to the body length lets the client compare the received
            // size with the full size.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                // A slow 100000-byte body sends 50000 bytes first; an odd length such as 5 sends 2
                // bytes, then 3.
                int half = slow ? body.length / 2 : body.length;
                output.write(body, 0, half);
                if (slow) {
                    // The flush pushes the first half to the client before halfSent signals the
                    // test.
                    output.flush();
                    halfSent.countDown();
                    rest.await();
                    output.write(body, half, body.length - half);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releasing rest first lets a blocked slow handler finish its response; stop(0) does not
        // wait for open exchanges.
        rest.countDown();
        server.stop(0);
    }
}
