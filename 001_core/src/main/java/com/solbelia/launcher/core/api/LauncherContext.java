/*
 * Bundles what the core hands to the launcher interface: directory paths derived from the root
 * folder, the HTTP client, the connected endpoint with URL builders, the server status and
 * manifest captured at connection time, the core version and a restart callback. Every field is
 * set once in the constructor, and the helper methods only derive values from those fields.
 */
package com.solbelia.launcher.core.api;

import com.solbelia.launcher.core.boot.RepoSync;
import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.util.Json;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * То, что ядро передаёт интерфейсу лаунчера.
 */
public final class LauncherContext {

    /**
     * Returned unchanged by apiVersion(), so every context built by this core reports the same
     * value.
     */
    public static final int API_VERSION = 1;

    private final Path root;
    private final Http http;
    private final String endpoint;
    private final Map<String, Object> serverStatus;
    private final Map<String, Object> manifest;
    private final String coreVersion;
    private final Runnable restart;

    public LauncherContext(Path root, Http http, String endpoint, Map<String, Object> serverStatus,
                           Map<String, Object> manifest, String coreVersion, Runnable restart) {
        this.root = root;
        this.http = http;
        this.endpoint = endpoint;
        this.serverStatus = serverStatus;
        this.manifest = manifest;
        this.coreVersion = coreVersion;
        // CoreMain passes a callback that calls CoreMain.restart, which ends the current process,
        // so restart() does not return normally.
        this.restart = restart;
    }

    public int apiVersion() { return API_VERSION; }

    /** Корневая папка лаунчера. */
    public Path root() { return root; }

    /**
     * The theme, config, data and logs folders all sit under root/launcher, while the game folder
     * sits directly under root; for root /x that gives /x/launcher/theme and /x/game.
     */
    public Path launcherDir() { return root.resolve("launcher"); }
    public Path themeDir() { return launcherDir().resolve("theme"); }
    public Path configDir() { return launcherDir().resolve("config"); }
    public Path dataDir() { return launcherDir().resolve("data"); }
    public Path logsDir() { return launcherDir().resolve("logs"); }
    public Path gameDir() { return root.resolve("game"); }

    public Http http() { return http; }

    /** Адрес подключённого сервера. */
    public String endpoint() { return endpoint; }

    /** Путь к файлу на сервере: репозиторий. */
    public String repoUrl(String path) { return endpoint + "/repo/" + RepoSync.encodePath(path); }

    /** Путь к файлу на сервере: модпак. */
    public String modpackUrl(String path) { return endpoint + "/modpack/files/" + RepoSync.encodePath(path); }

    /** Снимок состояния сервера на момент подключения. */
    public Map<String, Object> serverStatus() { return serverStatus; }

    /** Полный манифест от сервера. */
    public Map<String, Object> manifest() { return manifest; }

    /** Файлы игры из манифеста. */
    public List<Object> gameFiles() { return Json.arr(manifest, "game"); }

    /**
     * "?" is passed as the fallback when the manifest has no version string.
     */
    public String launcherVersion() { return Json.str(manifest, "version", "?"); }

    public String coreVersion() { return coreVersion; }

    /** Попросить ядро перезапуститься. */
    public void restart() { restart.run(); }
}
