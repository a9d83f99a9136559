package com.solbelia.launcher.core;

import com.solbelia.launcher.core.boot.BootUi;
import com.solbelia.launcher.core.boot.BootWindow;
import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.tools.RepoBuilder;
import com.solbelia.launcher.core.util.Json;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import static com.solbelia.launcher.core.boot.BootUi.*;
import static org.junit.jupiter.api.Assertions.*;

class CoreMainTest {

    /** The private half of the key pair whose public half ships in the core. */
    static final Path KEY = Path.of("../stubs/keys/solbelia-private.key");

    @TempDir Path tmp;

    /** Serves api/status and a repository without an interface, signed with the core's key or not. */
    static HttpServer launcherServer(Path dir, boolean validSignature) throws Exception {
        Path repo = dir.resolve("repo");
        Local.write(repo.resolve("core/core.jar"), "core");
        RepoBuilder.main(new String[]{repo.toString(), KEY.toString(), "test"});
        if (!validSignature) {
            Files.writeString(repo.resolve("manifest.json.sig"),
                    Signatures.sign("другие байты".getBytes(), Signatures.readPrivateKey(KEY)));
        }
        Local.write(dir.resolve("api/status"), "{\"solbeliaLauncher\": true}");
        return Local.server(SimpleFileServer.createFileHandler(dir.toAbsolutePath()));
    }

    @Test
    void manualAddressFormAnswersBadDeadBlankAndLive() throws Exception {
        Path root = tmp.resolve("root");
        HttpServer live = Local.server(ex -> Local.reply(ex, ex.getRequestURI().getPath().equals("/api/status")
                ? 200 : 404, "{\"solbeliaLauncher\": true}"));
        int dead = Local.deadPort();
        System.setProperty("solbelia.endpoints", "127.0.0.1:" + Local.deadPort());
        BootWindow w = null;
        try {
            Thread core = new Thread(() -> CoreMain.start(new String[0], root, null));
            core.setDaemon(true);
            core.start();
            w = BootUi.find();
            BootWindow win = w;
            waitFor("the address form", () -> buttons(win) == 3);

            type(w, "bad host");
            press(w, CONNECT);
            waitFor("the bad-address error", () -> error(win).equals("Неверный адрес: bad host"));
            assertEquals("bad host", onEdt(() -> field(win).getText()), "the text is kept");

            type(w, "127.0.0.1:" + dead);
            press(w, CONNECT);
            waitFor("the dead-address error", () -> error(win).equals(
                    "Сервер по адресу http://127.0.0.1:" + dead + " не отвечает"));

            type(w, " ");
            press(w, CONNECT);
            waitFor("the known addresses tried again", () -> error(win).isEmpty() && buttons(win) == 3);

            type(w, "127.0.0.1:" + live.getAddress().getPort());
            press(w, CONNECT);
            // The live address connects; this server has no repository, so the core stops at the manifest.
            waitFor("the fatal window", () -> message(win).startsWith("Не удалось запустить лаунчер"));
            assertEquals(Local.url(live), Json.str(Json.readObject(root.resolve("launcher/data/endpoints.json")),
                    "last", null));
        } finally {
            System.clearProperty("solbelia.endpoints");
            live.stop(0);
            if (w != null) w.close();
        }
    }

    /** Child process: starts the core in ROOT and presses the point X Y of its first form or fatal window. */
    public static void main(String[] args) throws Exception {
        Thread core = new Thread(() -> CoreMain.start(new String[0], Path.of(args[0]), null));
        core.setDaemon(true);
        core.start();
        BootWindow w = BootUi.find();
        waitFor("a form", () -> buttons(w) > 0);
        press(w, new int[]{Integer.parseInt(args[1]), Integer.parseInt(args[2])});
        Thread.sleep(30_000);
        System.exit(99);
    }

    int child(Path root, String endpoints, int[] at) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsolbelia.endpoints=" + endpoints, "-cp", System.getProperty("java.class.path"),
                CoreMainTest.class.getName(), root.toString(), "" + at[0], "" + at[1])
                .redirectErrorStream(true).redirectOutput(tmp.resolve("child.out").toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the child process ends");
        return p.exitValue();
    }

    static String log(Path root) throws Exception {
        return Files.readString(root.resolve("launcher/logs/launcher.log"));
    }

    @Test
    void exitOnTheAddressFormEndsWithCodeZero() throws Exception {
        Path root = tmp.resolve("root");
        assertEquals(0, child(root, "127.0.0.1:" + Local.deadPort(), EXIT));
        assertTrue(log(root).contains("Игрок закрыл лаунчер на экране ввода адреса"));
    }

    @Test
    void fatalWindowClosesWithCodeOneOrTwoForASignature() throws Exception {
        HttpServer good = launcherServer(tmp.resolve("good"), true);
        HttpServer forged = launcherServer(tmp.resolve("forged"), false);
        try {
            Path root = tmp.resolve("root1");
            assertEquals(1, child(root, "127.0.0.1:" + good.getAddress().getPort(), CLOSE));
            assertTrue(log(root).contains("Ошибка запуска"));
            assertTrue(log(root).contains("на сервере нет интерфейса лаунчера"));

            Path root2 = tmp.resolve("root2");
            assertEquals(2, child(root2, "127.0.0.1:" + forged.getAddress().getPort(), CLOSE));
            assertTrue(log(root2).contains("подпись манифеста неверна"));
        } finally {
            good.stop(0);
            forged.stop(0);
        }
    }
}
