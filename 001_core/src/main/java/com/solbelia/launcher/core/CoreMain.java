/*
 * Boots the launcher core. start sets up logging and the boot window, then run finds a reachable
 * server, fetches the manifest, replaces its own jar when the manifest names a different core,
 * syncs launcher files and hands control to the interface class loaded from launcher/app. Any
 * exception out of run ends the process in start after a fatal message: exit code 2 for a
 * SecurityException, 1 for anything else. restart is used both by the self-update path and by the
 * context given to the interface.
 */
package com.solbelia.launcher.core;

import com.solbelia.launcher.core.api.LauncherContext;
import com.solbelia.launcher.core.boot.BootWindow;
import com.solbelia.launcher.core.boot.Endpoints;
import com.solbelia.launcher.core.boot.RepoSync;
import com.solbelia.launcher.core.boot.ServerCheck;
import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.util.Json;
import com.solbelia.launcher.core.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Ядро лаунчера МИРИН.
 *
 * Поток запуска:
 *   1. окно загрузки;
 *   2. подключение к серверу (известные адреса, иначе ручной ввод адреса);
 *   3. манифест (с проверкой подписи) → самообновление ядра → синхронизация файлов
 *      → запуск классом интерфейса, подгруженным в изолированный classloader.
 */
public final class CoreMain {

    private CoreMain() {}

    /**
     * Logging is initialised first so the version line and any failure in run land in
     * launcher/logs. The window is shown before run so status and fatal messages have a place to
     * appear.
     */
    public static void start(String[] args, Path root, Path starterLocation) {
        Path launcherDir = root.resolve("launcher");
        Log.init(launcherDir.resolve("logs"));
        String coreVersion = version();
        Log.info("SOLBELIA core " + coreVersion + ", Java " + Runtime.version()
                + ", " + System.getProperty("os.name") + ", папка: " + root);

        BootWindow window = new BootWindow();
        window.show();
        try {
            run(root, starterLocation, coreVersion, window);
        } catch (SecurityException e) {
            Log.error("Проверка безопасности не пройдена", e);
            window.fatal("Обновление не прошло проверку подписи и было отклонено.\n\n"
                    + e.getMessage() + "\n\nСообщите администрации.");
            // Exit code 2 keeps a rejected signature distinguishable from every other startup
            // failure, which exits with 1.
            System.exit(2);
        } catch (Throwable t) {
            Log.error("Ошибка запуска", t);
            window.fatal("Не удалось запустить лаунчер:\n" + t + "\n\n"
                    + "Подробности в launcher/logs/launcher.log");
            System.exit(1);
        }
    }

    private static void run(Path root, Path starterLocation, String coreVersion, BootWindow window)
            throws Exception {
        Path launcherDir = root.resolve("launcher");
        Path dataDir = launcherDir.resolve("data");
        Files.createDirectories(dataDir);
        Http http = new Http();
        Endpoints endpoints = new Endpoints(dataDir);

        // Подключение: известные адреса проверяются заново на каждом круге,
        // с ручным вводом цикл повторяется, пока не подключимся или не закроют.
        Endpoints.Probe probe = null; String error = null; String prefill = null;
        while (probe == null) {
            window.status("Подключение к серверу...", -1);
            probe = endpoints.probe(endpoints.candidates(), http);
            if (probe != null) break;
            // The dialog has four outcomes. Null closes the launcher. A blank answer clears error
            // and prefill and probes again. An unparsable or silent address sets error and keeps
            // the typed text as prefill for the next dialog.
            String input = window.askAddress(endpoints.contactMessage(), error, prefill,
                    () -> ServerCheck.run(endpoints, http));
            if (input == null) { Log.info("Игрок закрыл лаунчер на экране ввода адреса"); System.exit(0); }
            if (input.isBlank()) { error = null; prefill = null; continue; }
            String normalized = Endpoints.normalize(input);
            if (normalized == null) { error = "Неверный адрес: " + input; prefill = input; continue; }
            window.status("Проверяю " + normalized + "...", -1);
            Endpoints.Probe manual = endpoints.probe(List.of(normalized), http);
            if (manual == null) { error = "Сервер по адресу " + normalized + " не отвечает"; prefill = input; continue; }
            // The address is stored only after it has answered a probe, so addresses that never
            // responded are not kept.
            endpoints.addManual(normalized);
            probe = manual;
        }
        endpoints.remember(probe);
        Log.info("Подключено: " + probe.endpoint());

        window.status("Проверка обновлений...", -1);
        // RepoSync receives the embedded public key. A SecurityException thrown anywhere in run is
        // reported by start as a rejected update.
        java.security.PublicKey key = Signatures.embeddedPublicKey();
        RepoSync sync = new RepoSync(root, http, probe.endpoint(), key);
        Map<String, Object> manifest = sync.fetchManifest();
        Log.info("Манифест: версия " + Json.str(manifest, "version", "?"));

        // самообновление ядра: новое качается в pending, затем перезапуск
        Path runningCore = codeSource();
        Path coreDir = launcherDir.resolve("core");
        Path attemptFile = dataDir.resolve("core-update.txt");
        String targetSha = Json.str(Json.obj(manifest, "core"), "sha256", "");
        if (runningCore != null && Files.isRegularFile(runningCore)
                && RepoSync.coreDiffers(manifest, runningCore)
                && !Boolean.getBoolean("solbelia.noCoreUpdate")) {
            String lastAttempt = Files.exists(attemptFile) ? Files.readString(attemptFile).trim() : "";
            // Example: the manifest core hash is H, core-update.txt already holds H, and the
            // running jar still differs. The download is skipped and startup continues on the old
            // core instead of restarting in a loop.
            if (lastAttempt.equals(targetSha)) {
                // то же обновление уже раз скачалось, но запустилось старое — повторно не качаем
                Log.warn("Ядро " + targetSha + " уже устанавливалось, но запущено старое. Продолжаю со старым.");
            } else {
                // The target hash is written once the download has succeeded, so a restart that
                // does not pick up the pending jar counts as an attempt for this hash, and a failed
                // download does not.
                sync.downloadCore(manifest, coreDir.resolve("core.jar.pending"), window::status);
                Files.writeString(attemptFile, targetSha);
                Log.info("Новое ядро скачано, перезапуск");
                restart(root, starterLocation);
                // restart ends the JVM on its normal paths, so this return only matters if it ever
                // comes back.
                return;
            }
        } else {
            // Reached when the core matches, is not a regular file, or solbelia.noCoreUpdate is set.
            // Clearing the marker lets a later core with the same hash be downloaded again.
            Files.deleteIfExists(attemptFile); // сброс защиты от повторной загрузки
        }

        // Files are synced before launcher/app is listed, so the jars collected below are the ones
        // present after the sync.
        sync.syncLauncherFiles(manifest, window::status);

        window.status("Запуск...", 1);
        // классы интерфейса — из launcher/app, в изолированном classloader'е, не к ядру
        List<URL> jars = new ArrayList<>();
        Path appDir = launcherDir.resolve("app");
        if (Files.isDirectory(appDir)) {
            try (Stream<Path> s = Files.list(appDir)) {
                // Sorting by path fixes the URL order, and with it which jar wins when two contain
                // the same class.
                for (Path p : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    jars.add(p.toUri().toURL());
                }
            }
        }
        // An empty launcher/app becomes an IOException, which start reports with exit code 1.
        if (jars.isEmpty()) throw new IOException("на сервере нет интерфейса лаунчера (launcher/app)");

        String appMain = Json.str(manifest, "appMain", "com.solbelia.launcher.app.SolbeliaApp");
        // The core's own loader is the parent, so the interface resolves LauncherContext to the
        // same class the core uses. Without that, getMethod with LauncherContext.class would not
        // match.
        URLClassLoader appLoader = new URLClassLoader("solbelia-app",
                jars.toArray(URL[]::new), CoreMain.class.getClassLoader());
        // The context loader is switched so code that looks classes up through the thread sees the
        // interface jars.
        Thread.currentThread().setContextClassLoader(appLoader);

        Class<?> app = appLoader.loadClass(appMain);
        // The interface class must expose a public static launch(LauncherContext). It is invoked
        // with a null receiver, and any exception it throws arrives wrapped in
        // InvocationTargetException and is handled in start.
        Method launch = app.getMethod("launch", LauncherContext.class);
        LauncherContext ctx = new LauncherContext(root, http, probe.endpoint(), probe.status(),
                manifest, coreVersion, () -> restart(root, starterLocation));
        launch.invoke(null, ctx);
        window.close();
    }

    /**
     * Перезапуск процесса. При запуске через java свойства {@code -Dmirin.*}
     * передаются новому процессу.
     */
    public static void restart(Path root, Path starterLocation) {
        try {
            String javaHome = System.getProperty("java.home");
            // On Windows javaw.exe is chosen so the restarted launcher opens no console window.
            boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");
            Path java = Path.of(javaHome, "bin", win ? "javaw.exe" : "java");

            // установленный лаунчер (jpackage): перезапускаем его исполняемый файл
            String appExe = System.getProperty("jpackage.app-path");
            // For an installed jpackage build, the executable is started directly. No system
            // properties are forwarded, and its output is discarded.
            if (appExe != null && Files.isRegularFile(Path.of(appExe))) {
                Log.info("Перезапуск: " + appExe);
                new ProcessBuilder(appExe)
                        .directory(root.toFile())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                System.exit(0);
            }

            List<String> cmd = new ArrayList<>();
            cmd.add(java.toString());
            // Only solbelia.* properties are forwarded, so a setting such as solbelia.noCoreUpdate
            // survives the restart.
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("solbelia.")) cmd.add("-D" + name + "=" + System.getProperty(name));
            }
            // A usable starter jar is run with -jar. Otherwise the current class path is reused
            // and the starter main class is named explicitly.
            if (starterLocation != null && Files.isRegularFile(starterLocation)) {
                cmd.add("-jar"); cmd.add(starterLocation.toString());
            } else {
                cmd.add("-cp"); cmd.add(System.getProperty("java.class.path"));
                cmd.add("com.solbelia.launcher.starter.Starter");
            }
            Log.info("Перезапуск: " + String.join(" ", cmd));
            new ProcessBuilder(cmd)
                    .directory(root.toFile())
                    .start();
        } catch (IOException e) {
            Log.error("Не удалось перезапустить лаунчер", e);
        }
        // Reached both after the new process was spawned and after a failed spawn was logged;
        // either way this process ends with status 0.
        System.exit(0);
    }

    private static Path codeSource() {
        try { return Path.of(CoreMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()); }
        catch (Exception e) { return null; }
    }

    public static String version() {
        // A missing resource leaves the Properties empty, so the result is "dev", the same as on a
        // read error.
        try (var in = CoreMain.class.getResourceAsStream("/solbelia-core.properties")) {
            java.util.Properties p = new java.util.Properties();
            if (in != null) p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            return p.getProperty("version", "dev");
        } catch (IOException e) { return "dev"; }
    }
}
