/*
 * Boots the core: it starts logging, shows a boot window, finds a reachable server, fetches the
 * manifest, and then either downloads a new core and restarts or syncs the launcher files and
 * starts the interface. When no known address answers, the player is asked for one until a server
 * responds or the window is closed. The interface jars are loaded in their own class loader, and
 * the static launch(LauncherContext) method of the main class is called reflectively. A marker
 * file stores the hash of the last downloaded core so that a restart which still runs the old core
 * does not loop.
 */
package com.solbelia.launcher.core;

import com.solbelia.launcher.core.api.LauncherContext;
import com.solbelia.launcher.core.boot.BootWindow;
import com.solbelia.launcher.core.boot.Endpoints;
import com.solbelia.launcher.core.boot.RepoSync;
import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.util.Json;
import com.solbelia.launcher.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Точка входа ядра: подключение к серверу → проверка обновлений →
 * (перезапуск при обновлении ядра) → запуск интерфейса в новом загрузчике.
 */
public final class CoreMain {

    private CoreMain() {}

    public static void start(String[] args, Path root, Path starterLocation) {
        Path launcherDir = root.resolve("launcher");
        // Logging is set up first so that every later step, including failures caught below, can
        // be written to launcher/logs.
        Log.init(launcherDir.resolve("logs"));

        String coreVersion = version();
        Log.info("SOLBELIA core " + coreVersion + ", Java " + Runtime.version()
                + ", " + System.getProperty("os.name") + ", папка: " + root);

        BootWindow win = new BootWindow();
        win.show();
        try {
            run(root, starterLocation, coreVersion, win);
        } catch (SecurityException e) {
            Log.error("Проверка безопасности не пройдена", e);
            win.fatal("Обновление не прошло проверку подписи и было отклонено.\n\n"
                    + e.getMessage() + "\n\nСообщите администрации.");
            System.exit(2);
        } catch (Throwable t) {
            Log.error("Ошибка запуска", t);
            win.fatal("Не удалось запустить лаунчер:\n" + t
                    + "\n\nПодробности в launcher/logs/launcher.log");
            System.exit(1);
        }
    }

    private static void run(Path root, Path starterLocation, String coreVersion, BootWindow win)
            throws Exception {
        Path dataDir = root.resolve("launcher").resolve("data");
        Files.createDirectories(dataDir);
        Http http = new Http();

        // ── подключение к серверу ─────────────────────────────────────────
        Endpoints endpoints = new Endpoints(dataDir);
        Endpoints.Probe probe = null;
        String error = null;
        String prefill = null;
        // Each pass probes the stored candidates again before prompting; the last error and the
        // player's raw input are carried into the next prompt, and a cancelled prompt (null) exits
        // with code 0.
        while (probe == null) {
            win.status("Подключение к серверу...", -1.0);
            probe = endpoints.probe(endpoints.candidates(), http);
            if (probe != null) break;
            String answer = win.askAddress(endpoints.contactMessage(), error, prefill);
            if (answer == null) {
                Log.info("Игрок закрыл лаунчер на экране ввода адреса");
                System.exit(0);
            }
            String norm = Endpoints.normalize(answer);
            // A null from normalize means the input is unusable, so nothing is probed and the loop
            // asks again.
            if (norm == null) {
                error = "Неверный адрес: " + answer;
                prefill = answer;
                continue;
            }
            win.status("Проверяю " + norm + "...", -1.0);
            Endpoints.Probe manual = endpoints.probe(List.of(norm), http);
            if (manual == null) {
                error = "Сервер по адресу " + norm + " не отвечает";
                prefill = answer;
                continue;
            }
            // An address is added only after it has answered a probe, so addresses that fail
            // normalisation or do not respond are never stored.
            endpoints.addManual(norm);
            probe = manual;
        }
        endpoints.remember(probe);
        Log.info("Подключено: " + probe.endpoint());

        // ── манифест ─────────────────────────────────────────────────────
        win.status("Проверка обновлений...", -1.0);
        // A SecurityException thrown from the sync steps reaches start and produces the
        // signature-rejection message.
        PublicKey key = Signatures.embeddedPublicKey();
        RepoSync sync = new RepoSync(root, http, probe.endpoint(), key);
        Map<String, Object> manifest = sync.fetchManifest();
        Log.info("Манифест: версия " + Json.str(manifest, "version", "?"));

        // ── обновление ядра (скачивается новое ядро, затем перезапуск) ──
        Path launcherJar = codeSource();
        Path coreDir = root.resolve("launcher").resolve("core");
        Path attempt = dataDir.resolve("core-update.txt");
        String manifestCoreSha = Json.str(Json.obj(manifest, "core"), "sha256", "");
        // A core update is considered only when running from a real jar file, the manifest core
        // differs from it, and the solbelia.noCoreUpdate system property is not set.
        if (launcherJar != null && Files.isRegularFile(launcherJar)
                && RepoSync.coreDiffers(manifest, launcherJar)
                && !Boolean.getBoolean("solbelia.noCoreUpdate")) {
            // защита от петли: в прошлый раз уже скачивали это же ядро, а оно снова
            // оказалось старым — значит обновление не ставится, продолжаем со старым
            String lastAttempt = Files.exists(attempt) ? Files.readString(attempt).trim() : "";
            // Example: the download writes hash H to the marker and the process restarts; if the
            // new process still runs the old jar, coreDiffers is true again and the marker holds
            // H, so it continues with the old core. A later manifest with hash H2 no longer
            // matches, so H2 is downloaded.
            if (lastAttempt.equals(manifestCoreSha)) {
                Log.warn("Ядро " + manifestCoreSha + " уже устанавливалось, но запущено старое. "
                        + "Продолжаю со старым.");
            } else {
                // Recorded after a successful download and before the restart, so the next process
                // can tell that this same core was already attempted.
                sync.downloadCore(manifest, coreDir.resolve("core.jar.pending"), win::status);
                Files.writeString(attempt, manifestCoreSha);
                Log.info("Новое ядро скачано, перезапуск");
                // restart ends the process on every path, even when the new process cannot be
                // started.
                restart(root, starterLocation);
                return;
            }
        } else {
            // When no update applies, the marker is removed so that any future core hash is tried
            // fresh.
            Files.deleteIfExists(attempt);
        }

        sync.syncLauncherFiles(manifest, win::status);

        // ── загрузка интерфейса лаунчера ─────────────────────────────────
        win.status("Запуск...", 1.0);
        List<URL> jars = new ArrayList<>();
        Path appDir = root.resolve("launcher").resolve("app");
        if (Files.isDirectory(appDir)) {
            try (Stream<Path> stream = Files.list(appDir)) {
                // Only .jar files are used, sorted by path so that the class path order is the
                // same on every start.
                for (Path jar : stream.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    jars.add(jar.toUri().toURL());
                }
            }
        }
        if (jars.isEmpty()) {
            // This exception is handled like any other startup failure in start, which exits with
            // code 1.
            throw new IOException("на сервере нет интерфейса лаунчера (launcher/app)");
        }
        String appMain = Json.str(manifest, "appMain", "com.solbelia.launcher.app.SolbeliaApp");
        // The parent is the core's own loader, so the interface sees the same LauncherContext
        // class, and the getMethod lookup below matches it.
        URLClassLoader appLoader = new URLClassLoader("solbelia-app", jars.toArray(URL[]::new),
                CoreMain.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(appLoader);
        Class<?> app = appLoader.loadClass(appMain);
        // The method must be public and static and take exactly one LauncherContext, because
        // invoke is given a null receiver.
        Method launch = app.getMethod("launch", LauncherContext.class);
        LauncherContext ctx = new LauncherContext(
                root, http, probe.endpoint(), probe.status(), manifest, coreVersion,
                () -> restart(root, starterLocation));
        launch.invoke(null, ctx);
        // The boot window is closed only after launch returns.
        win.close();
    }

    /** Запускает новый процесс лаунчера и завершает текущий. */
    public static void restart(Path root, Path starterLocation) {
        try {
            String javaHome = System.getProperty("java.home");
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            // On Windows the console-less javaw.exe is used; elsewhere the plain java binary is
            // used.
            Path java = Path.of(javaHome, "bin", windows ? "javaw.exe" : "java");
            String jpackageExe = System.getProperty("jpackage.app-path");
            // When the path in jpackage.app-path points to an existing file, that executable is
            // restarted with its output discarded, and the current process exits at once.
            if (jpackageExe != null && Files.isRegularFile(Path.of(jpackageExe))) {
                Log.info("Перезапуск: " + jpackageExe);
                new ProcessBuilder(jpackageExe)
                        .directory(root.toFile())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                System.exit(0);
            }
            List<String> cmd = new ArrayList<>();
            cmd.add(java.toString());
            // solbelia.* system properties are forwarded, so a flag such as solbelia.noCoreUpdate
            // still holds in the new process.
            for (String p : System.getProperties().stringPropertyNames()) {
                if (p.startsWith("solbelia.")) cmd.add("-D" + p + "=" + System.getProperty(p));
            }
            // The starter jar is preferred when it exists; otherwise the current class path is
            // reused with the Starter main class.
            if (starterLocation != null && Files.isRegularFile(starterLocation)) {
                cmd.add("-jar");
                cmd.add(starterLocation.toString());
            } else {
                cmd.add("-cp");
                cmd.add(System.getProperty("java.class.path"));
                cmd.add("com.solbelia.launcher.starter.Starter");
            }
            Log.info("Перезапуск: " + String.join(" ", cmd));
            new ProcessBuilder(cmd).directory(root.toFile()).start();
        } catch (IOException e) {
            Log.error("Не удалось перезапустить лаунчер", e);
        }
        System.exit(0);
    }

    private static Path codeSource() {
        try {
            // Any failure, such as a missing code source or a location that is not a file URI,
            // yields null, and run then skips the core update check.
            return Path.of(CoreMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    public static String version() {
        // The version comes from solbelia-core.properties on the class path; "dev" is returned
        // when the resource is missing, has no version key or cannot be read.
        try (InputStream in = CoreMain.class.getResourceAsStream("/solbelia-core.properties")) {
            Properties p = new Properties();
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return p.getProperty("version", "dev");
        } catch (IOException e) {
            return "dev";
        }
    }
}
