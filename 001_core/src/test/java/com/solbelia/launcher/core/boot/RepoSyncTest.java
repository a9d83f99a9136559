/*
 * Runs RepoSync against a signed repository served over loopback HTTP. Before each test a new key
 * pair is generated, RepoBuilder signs a four-file tree under srv/repo with its private key, and a
 * file server serves srv while recording every requested path. Each test builds a RepoSync through
 * sync(k), which points it at root, the shared Http client, the server URL and one public key. The
 * tests then check that the manifest signature is enforced, that launcher files are mirrored, that
 * unsafe paths are refused and that a differing core is downloaded.
 */
package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.Local;
import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.tools.RepoBuilder;
import com.solbelia.launcher.core.util.Hashing;
import com.solbelia.launcher.core.util.Json;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class RepoSyncTest {

    @TempDir Path tmp;
    KeyPair keys;
    Path repo;
    Path root;
    HttpServer server;
    /**
     * The server handler appends from the server's thread while the test thread reads, so a
     * copy-on-write list is used.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    final Http http = new Http();

    @BeforeEach
    void serveRepo() throws Exception {
        keys = Signatures.generate();
        Path key = tmp.resolve("private.key");
        // RepoBuilder takes the private key as a file path, so the key is written out encoded
        // first.
        Files.writeString(key, Signatures.encode(keys.getPrivate().getEncoded()));
        repo = tmp.resolve("srv/repo");
        root = tmp.resolve("root");
        Local.write(repo.resolve("core/core.jar"), "new core");
        Local.write(repo.resolve("launcher/app/ui.jar"), "ui v2");
        Local.write(repo.resolve("launcher/config/a.txt"), "same");
        Local.write(repo.resolve("launcher/theme/t.txt"), "theme B");
        // This writes manifest.json into repo, signed with the private key written above; the
        // tests below read and tamper with that file.
        RepoBuilder.main(new String[]{repo.toString(), key.toString()});
        // The handler is rooted at srv, so repository files are requested as /repo/..., which is
        // the form the assertions check.
        HttpHandler files = SimpleFileServer.createFileHandler(tmp.resolve("srv"));
        // Each path is recorded before the file is served, so a test can prove whether a file was
        // fetched at all.
        server = Local.server(ex -> { requested.add(ex.getRequestURI().getPath()); files.handle(ex); });
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * The key pair passed in decides which public key RepoSync verifies the manifest with.
     */
    RepoSync sync(KeyPair k) {
        return new RepoSync(root, http, Local.url(server), k.getPublic());
    }

    @Test
    void manifestIsAcceptedOnlyWithItsSignatureForTheKey() throws Exception {
        assertEquals("com.solbelia.launcher.app.SolbeliaApp", Json.str(sync(keys).fetchManifest(), "appMain", null));
        // A freshly generated pair has a different public key, so the same signed manifest must be
        // rejected.
        assertThrows(SecurityException.class, () -> sync(Signatures.generate()).fetchManifest());
        byte[] body = Files.readAllBytes(repo.resolve("manifest.json"));
        // Flipping the lowest bit of the middle byte leaves the signature file untouched, so the
        // body no longer matches it.
        body[body.length / 2] ^= 1;
        Files.write(repo.resolve("manifest.json"), body);
        assertThrows(SecurityException.class, () -> sync(keys).fetchManifest());
    }

    @Test
    void mirrorFetchesMissingAndChangedKeepsMatchingAndDeletesDropped() throws Exception {
        // Local state set against the repo: a.txt matches and must not be requested, t.txt differs
        // and must be refetched, old.jar is absent from the manifest and must be deleted, and
        // data/ lies outside the managed set.
        Local.write(root.resolve("launcher/config/a.txt"), "same");
        Local.write(root.resolve("launcher/theme/t.txt"), "theme A");
        Local.write(root.resolve("launcher/app/old.jar"), "old");
        Local.write(root.resolve("launcher/data/endpoints.json"), "{}");
        RepoSync sync = sync(keys);
        List<Double> progress = new ArrayList<>();
        // Only the fraction is kept; the last value reported must be exactly 1.0.
        sync.syncLauncherFiles(sync.fetchManifest(), (stage, fraction) -> progress.add(fraction));

        assertEquals("ui v2", Files.readString(root.resolve("launcher/app/ui.jar")));
        assertEquals("theme B", Files.readString(root.resolve("launcher/theme/t.txt")));
        assertTrue(requested.contains("/repo/launcher/theme/t.txt"));
        assertFalse(requested.contains("/repo/launcher/config/a.txt"), "a matching file is kept");
        assertFalse(Files.exists(root.resolve("launcher/app/old.jar")));
        assertTrue(Files.exists(root.resolve("launcher/data/endpoints.json")), "data is not managed");
        assertEquals(1.0, progress.get(progress.size() - 1));
    }

    @Test
    void pathsOutsideTheLauncherFolderAreRefused() throws Exception {
        // Each form either escapes root, is absolute, has an empty or dot segment, or uses a drive
        // or backslash; the third assertion argument names the failing one.
        for (String bad : List.of("../x", "/etc/x", "a/../../x", "a//b", "C:/x", "a\\b", "./a")) {
            assertThrows(SecurityException.class, () -> RepoSync.safeResolve(root, bad), bad);
        }
        // The hash "00" is never checked, because the path must be refused before any request is
        // made, as requested.isEmpty() then proves.
        Map<String, Object> manifest = Json.map("files", List.of(
                Json.map("path", "launcher/../outside.txt", "sha256", "00", "size", 1L)));
        assertThrows(SecurityException.class, () -> sync(keys).syncLauncherFiles(manifest, (s, f) -> { }));
        assertTrue(requested.isEmpty());
    }

    @Test
    void differentCoreIsDownloadedToPending() throws Exception {
        RepoSync sync = sync(keys);
        Map<String, Object> manifest = sync.fetchManifest();
        Path running = tmp.resolve("core.jar");
        Files.writeString(running, "new core");
        // The running jar holds the same text as the repository core, so no update is needed;
        // after the rewrite below it differs.
        assertFalse(RepoSync.coreDiffers(manifest, running));
        Files.writeString(running, "old core");
        assertTrue(RepoSync.coreDiffers(manifest, running));

        Path pending = tmp.resolve("core.jar.pending");
        // The pending path is separate from the running jar, and equal hashes show that the exact
        // repository bytes landed there.
        sync.downloadCore(manifest, pending, (s, f) -> { });
        assertEquals(Hashing.sha256(repo.resolve("core/core.jar")), Hashing.sha256(pending));
    }
}
