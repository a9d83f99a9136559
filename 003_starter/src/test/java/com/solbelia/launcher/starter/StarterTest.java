/*
 * Tests the full launch by running Starter in a child JVM against a loopback file server. Before
 * each test, the embedded core jar is copied into a repository, SolbeliaApp is compiled against it
 * from source and packed as the launcher app jar, a config file and two game files are added, and
 * RepoBuilder signs everything. Each test then sets up or damages the core under root, runs
 * start(), and reads starter.log and launcher.log under root to check recovery, rollback and the
 * core update cycle.
 */
package com.solbelia.launcher.starter;

import com.solbelia.launcher.core.tools.RepoBuilder;
import com.solbelia.launcher.core.util.Hashing;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;

/** The whole launch: the starter as a child process against the stubs/ server and interface stand-ins. */
class StarterTest {

    /**
     * The path resolves against the working directory, so the tests expect to run from the module
     * folder after the build.
     */
    static final Path CLASSES = Path.of("target/classes").toAbsolutePath();
    static final Path EMBEDDED = CLASSES.resolve("embedded/core.jar");
    static final String APP = "com/solbelia/launcher/app/SolbeliaApp";
    static final String SHOWN = "Интерфейс-заглушка запущен";

    @TempDir Path tmp;
    Path repo;
    Path root;
    Path core;
    HttpServer server;
    int runs;

    @BeforeEach
    void serve() throws Exception {
        Path srv = tmp.resolve("srv");
        repo = srv.resolve("repo");
        root = tmp.resolve("root");
        core = root.resolve("launcher/core/core.jar");
        Files.createDirectories(repo.resolve("core"));
        Files.copy(EMBEDDED, repo.resolve("core/core.jar"));
        Path classes = tmp.resolve("app-classes");
        // The core jar is the classpath, so the app class compiles against the same core API that
        // the starter embeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", EMBEDDED.toString(),
                "-d", classes.toString(), "../stubs/app/" + APP + ".java"));
        Files.createDirectories(repo.resolve("launcher/app"));
        // The jar holds only the compiled app class, under its package path.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(repo.resolve("launcher/app/solbelia-app.jar")))) {
            out.putNextEntry(new JarEntry(APP + ".class"));
            out.write(Files.readAllBytes(classes.resolve(APP + ".class")));
        }
        // The config's content is checked later to prove that launcher files were synced; game/
        // and game-once/ give the two game entries that the log reports.
        write(repo.resolve("launcher/config/launcher.properties"), "theme=evening");
        write(repo.resolve("game/options.txt"), "gamma=1.0");
        write(repo.resolve("game-once/readme.txt"), "welcome");
        buildRepo();
        // The file server answers /api/status with this marker JSON.
        write(srv.resolve("api/status"), "{\"solbeliaLauncher\": true}");
        // Port 0 picks a free port on loopback only, and NONE silences the server's own logging.
        server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                srv, SimpleFileServer.OutputLevel.NONE);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    void buildRepo() throws Exception {
        RepoBuilder.main(new String[]{repo.toString(), "../stubs/keys/solbelia-private.key", "test"});
    }

    List<String> props(String... props) {
        List<String> all = new ArrayList<>(List.of(props));
        all.add("-Dsolbelia.root=" + root);
        // These two properties point the child at the temporary root and at this server, and they
        // are forwarded to any restarted process.
        all.add("-Dsolbelia.endpoints=127.0.0.1:" + server.getAddress().getPort());
        return all;
    }

    int start(String... props) throws Exception {
        // Each run writes its output to a new numbered file.
        return Ui.java(tmp.resolve("out" + ++runs + ".txt"), CLASSES.toString(), props(props), Starter.class.getName());
    }

    String log(String name) throws Exception {
        Path f = root.resolve("launcher/logs/" + name);
        // A missing log reads as empty, so the checks compare text instead of throwing.
        return Files.exists(f) ? Files.readString(f) : "";
    }

    /** Waits until launcher.log, past its first FROM chars, holds every one of TEXTS. */
    void awaitLog(String what, int from, String... texts) throws InterruptedException {
        Ui.waitFor(what, () -> {
            try {
                // While the log is shorter than from, substring throws, which counts as not yet.
                String after = log("launcher.log").substring(from);
                return Arrays.stream(texts).allMatch(after::contains);
            } catch (Exception e) {
                return false;
            }
        });
    }

    static String sha(Path p) throws Exception {
        return Hashing.sha256(p);
    }

    @Test
    void starterClassesHoldTheEmbeddedCore() throws Exception {
        try (ZipFile z = new ZipFile(EMBEDDED.toFile())) {
            assertNotNull(z.getEntry("com/solbelia/launcher/core/CoreMain.class"));
            assertNotNull(z.getEntry("solbelia-public.key"));
            assertNotNull(z.getEntry("endpoints.json"));
        }
        assertNotNull(Starter.class.getResource("/installer/legal/agreement.txt"));
    }

    @Test
    void brokenCoreIsReplacedByTheEmbeddedOneAndTheInterfaceStarts() throws Exception {
        // Text that is not a jar must make the starter copy the embedded core over it, which the
        // equal hashes confirm.
        write(core, "not a jar");
        assertEquals(0, start());
        assertTrue(log("starter.log").contains("Ядро отсутствует или повреждено"));
        assertEquals(sha(EMBEDDED), sha(core));
        String log = log("launcher.log");
        assertTrue(log.contains(SHOWN), log);
        assertTrue(log.contains("Файлов игры в манифесте: 2"));
        assertEquals("theme=evening", Files.readString(root.resolve("launcher/config/launcher.properties")));
        // The endpoints file written under data now holds the address taken from the property.
        assertTrue(Files.readString(root.resolve("launcher/data/endpoints.json")).contains("127.0.0.1"));
    }

    @Test
    void coreThatFailsToLinkIsRolledBackAndABrokenPendingCoreDropped() throws Exception {
        Files.createDirectories(core.getParent());
        // A jar whose CoreMain entry is not a class opens as a jar but fails to link, which
        // reaches the rollback path.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(core))) {
            out.putNextEntry(new JarEntry("com/solbelia/launcher/core/CoreMain.class"));
            out.write("not a class".getBytes());
        }
        // A broken pending core must be discarded rather than installed.
        write(core.resolveSibling("core.jar.pending"), "broken download");
        assertEquals(0, start());
        assertFalse(Files.exists(core.resolveSibling("core.jar.pending")));
        assertTrue(log("starter.log").contains("Ядро не запустилось, откат на встроенное"));
        assertEquals(sha(EMBEDDED), sha(core));
        assertTrue(log("launcher.log").contains(SHOWN));
    }

    @Test
    void newCoreIsDownloadedOnceAndRunsAfterTheRestart() throws Exception {
        Path core2 = repo.resolve("core/core.jar");
        // Adding note.txt inside the repository jar changes its hash, so the manifest announces a
        // core that differs from the embedded one.
        try (FileSystem zip = FileSystems.newFileSystem(core2)) {
            Files.writeString(zip.getPath("note.txt"), "core 2");
        }
        buildRepo();
        Path attempt = root.resolve("launcher/data/core-update.txt");
        // Recording the new core's hash as already attempted makes the launcher skip the download.
        write(attempt, sha(core2));
        assertEquals(0, start());
        assertTrue(log("launcher.log").contains("уже устанавливалось"), "the same core is not fetched twice");
        assertEquals(sha(EMBEDDED), sha(core));

        // With core updates disabled, this run must leave neither a pending core nor the attempt
        // file.
        assertEquals(0, start("-Dsolbelia.noCoreUpdate=true"));
        assertFalse(Files.exists(core.resolveSibling("core.jar.pending")));
        assertFalse(Files.exists(attempt));

        // A core download that breaks off (here the server holds only part of the jar) is no attempt.
        byte[] whole = Files.readAllBytes(core2);
        // The server now holds half the jar, so the core download fails.
        Files.write(core2, Arrays.copyOf(whole, whole.length / 2));
        // The current log length marks where text from this run begins.
        int failed = log("launcher.log").length();
        // spawn returns without waiting, because this run might not exit by itself; the process is
        // killed once the error is logged.
        Process cut = Ui.spawn(tmp.resolve("cut.txt"), CLASSES.toString(), props(), Starter.class.getName());
        try {
            awaitLog("the failed core download", failed, "Ошибка запуска");
        } finally {
            cut.destroyForcibly().waitFor();
        }
        assertFalse(Files.exists(attempt), "a failed download leaves no guard");
        Files.write(core2, whole);

        int before = log("launcher.log").length();
        // This run downloads the new core and restarts, and the restarted process writes its log
        // after start() returns, so the test waits for the log.
        assertEquals(0, start());
        // The restarted process finds the server only through the forwarded solbelia.* properties.
        awaitLog("the interface of the restarted launcher", before, "Новое ядро скачано, перезапуск", SHOWN);
        assertEquals(sha(core2), sha(core));
        assertFalse(Files.exists(attempt));
        // The test waits for every process whose command line mentions root, so none is still
        // running when the temporary folder is removed.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(root.toString()))
                .forEach(p -> p.onExit().join());
    }
}
