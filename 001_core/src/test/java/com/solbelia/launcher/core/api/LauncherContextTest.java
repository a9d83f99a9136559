package com.solbelia.launcher.core.api;

import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.util.Json;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class LauncherContextTest {

    @Test
    void foldersUrlsManifestAndRestart() {
        Path root = Path.of("/games/solbelia");
        AtomicInteger restarts = new AtomicInteger();
        Map<String, Object> manifest = Json.map("version", "3.1", "game",
                List.of(Json.map("path", "game/a.jar"), Json.map("path", "game-once/b.txt")));
        LauncherContext ctx = new LauncherContext(root, new Http(), "http://host.example:25611",
                Json.map("solbeliaLauncher", true), manifest, "1.0.0", restarts::incrementAndGet);

        assertEquals(root.resolve("launcher/theme"), ctx.themeDir());
        assertEquals(root.resolve("launcher/logs"), ctx.logsDir());
        assertEquals(root.resolve("game"), ctx.gameDir());
        assertEquals("http://host.example:25611/repo/launcher/my%20file%2B1.txt", ctx.repoUrl("launcher/my file+1.txt"));
        assertEquals("http://host.example:25611/modpack/files/mods/%D0%BC%D0%BE%D0%B4.jar", ctx.modpackUrl("mods/мод.jar"));
        assertEquals(2, ctx.gameFiles().size());
        assertEquals("3.1", ctx.launcherVersion());
        assertEquals("?", new LauncherContext(root, null, "", Map.of(), Json.map(), "1", () -> { }).launcherVersion());
        ctx.restart();
        assertEquals(1, restarts.get());
    }
}
