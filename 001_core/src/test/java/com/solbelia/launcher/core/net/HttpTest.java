/*
 * Tests Http's downloads, retries, cancellation and plain requests against one loopback server
 * whose handler chooses a behaviour by path. /broken answers 500, /wrong returns other bytes with
 * status 200, /hang stalls only on its first request, /slow always stalls, and any other path
 * sends the payload whole. hits counts requests per path, and the SHA-256 of the payload is
 * computed before each test so downloads can be checked against it.
 */
package com.solbelia.launcher.core.net;

import com.solbelia.launcher.core.Local;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class HttpTest {

    @TempDir Path tmp;
    /**
     * "payload-" repeated 2000 times gives 16,000 bytes, well past the 1024 that hang() sends
     * before pausing.
     */
    final byte[] data = "payload-".repeat(2000).getBytes();
    String hash;
    HttpServer server;
    String url;
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    final Http http = new Http();

    @BeforeEach
    void start() throws Exception {
        hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        server = Local.server(ex -> {
            String path = ex.getRequestURI().getPath();
            // The AtomicInteger in a concurrent map counts correctly even across server threads; n
            // is this request's ordinal for its path.
            int n = hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            switch (path) {
                case "/broken" -> Local.reply(ex, 500, "down");
                case "/wrong" -> Local.reply(ex, 200, "other bytes");
                // The first /hang request pauses for 40 s and later ones don't, so the
                // stalled-connection test expects exactly two hits.
                case "/hang" -> hang(ex, n == 1 ? 40_000 : 0);
                case "/slow" -> hang(ex, 10_000);
                default -> hang(ex, 0);
            }
        });
        url = Local.url(server);
    }

    /** Sends the data, pausing after the first kilobyte for the given time. */
    void hang(HttpExchange ex, long pauseMs) throws IOException {
        // The full length is declared up front, so the client knows the size while the body is
        // paused.
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, 0, 1024);
            // Flushing pushes the first kilobyte out before the pause, so the client sees a
            // connection that started and then stalled.
            out.flush();
            Thread.sleep(pauseMs);
            out.write(data, 1024, data.length - 1024);
        } catch (InterruptedException | IOException ignored) {
            // the client went away
        }
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void threeTriesPerMirrorThenNextAndWrongHashSkipsToNextMirror() throws Exception {
        Path dest = tmp.resolve("a/file.bin");
        AtomicLong progress = new AtomicLong();
        // /broken is tried three times before /good is used; progress must sum to exactly the
        // payload length, and no .part file may remain.
        http.download(List.of(url + "/broken", url + "/good"), dest, hash, "SHA-256", data.length, progress::addAndGet);
        assertEquals(3, hits.get("/broken").get());
        assertArrayEquals(data, Files.readAllBytes(dest));
        assertEquals(data.length, progress.get());
        assertFalse(Files.exists(tmp.resolve("a/file.bin.part")));

        progress.set(0);
        // The uppercase hash shows that the comparison ignores case, and -1 passes no expected
        // size; the 11 wrong bytes are counted and then subtracted, leaving net progress equal to
        // the payload length.
        http.download(List.of(url + "/wrong", url + "/good"), dest, hash.toUpperCase(), "SHA-256", -1, progress::addAndGet);
        assertEquals(1, hits.get("/wrong").get(), "a wrong hash is not retried on the same mirror");
        assertEquals(data.length, progress.get(), "the wrong bytes are taken back from the progress");

        Path other = tmp.resolve("other.bin");
        // This single-URL form has no other mirror, so the mismatch is thrown and neither the
        // target nor its .part file is left behind.
        assertThrows(Http.HashMismatchException.class,
                () -> http.download(url + "/wrong", other, hash, "SHA-256", -1, null));
        assertFalse(Files.exists(other));
        assertFalse(Files.exists(tmp.resolve("other.bin.part")));
    }

    @Test
    void requestReturnsErrorStatusWhileGetThrows() throws Exception {
        // request reports a 500 as a status with ok() false, whereas getString turns the same
        // reply into an IOException.
        assertEquals(500, http.request("GET", url + "/broken", null, null, Duration.ofSeconds(5)).status());
        assertFalse(http.request("GET", url + "/broken", null, null, Duration.ofSeconds(5)).ok());
        assertThrows(IOException.class, () -> http.getString(url + "/broken", Duration.ofSeconds(5)));
        assertArrayEquals(data, http.getBytes(url + "/good", Duration.ofSeconds(5)));
        // A refused connection is reported as itself, not as "null (зеркало: null)".
        String closed = "http://127.0.0.1:" + Local.deadPort() + "/x.bin";
        // The connection refusal must surface as ConnectException itself rather than wrapped or
        // renamed.
        assertThrows(ConnectException.class,
                () -> http.download(closed, tmp.resolve("x.bin"), null, "SHA-256", -1, null));
    }

    @Test
    void cancelStopsTheDownloadWithoutRetrying() {
        Http.Cancel cancel = new Http.Cancel();
        Path dest = tmp.resolve("c.bin");
        // The progress callback cancels on the first bytes read; one /slow hit and no /good hit
        // show that a cancel is neither retried nor moved to the next mirror.
        assertThrows(Http.CancelledException.class, () -> http.download(List.of(url + "/slow", url + "/good"),
                dest, hash, "SHA-256", data.length, read -> cancel.cancel(), cancel));
        assertEquals(1, hits.get("/slow").get());
        assertNull(hits.get("/good"));
        assertFalse(Files.exists(dest));
    }

    @Test
    void stalledConnectionIsClosedAndTriedAgain() throws Exception {
        Path dest = tmp.resolve("s.bin");
        // The first request stalls after 1 KB, so a success here with two hits shows that the
        // stalled connection was dropped and retried.
        http.download(url + "/hang", dest, hash, "SHA-256", data.length, null);
        assertEquals(2, hits.get("/hang").get());
        assertArrayEquals(data, Files.readAllBytes(dest));
    }
}
