/*
 * Walks a prepared repository folder and builds one manifest map from it: the mandatory core jar,
 * every regular file under launcher, and every file under game and game-once tagged with a target
 * and mode. Each file record comes from entry, which stores its repo-relative path, SHA-256 hash
 * and size. The list helper returns sorted files, or an empty list for a missing folder, so only
 * core.jar is required. The manifest is serialized once and the signature is computed over exactly
 * those written bytes, so manifest.json must not be reformatted afterwards.
 */
package com.solbelia.launcher.core.tools;

import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.util.Hashing;
import com.solbelia.launcher.core.util.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Собирает манифест репозитория обновлений по уже разложенной папке:
 *   core/core.jar              -> запись "core"
 *   launcher/**                -> записи "files" (хэши + пути)
 *   game/**, game-once/**      -> записи "game" с режимами always / once
 * и пишет рядом manifest.json и его подпись manifest.json.sig.
 * Содержимое папки потом заливается на сервер обновлений.
 *
 * Запуск: java RepoBuilder <каталогРепозитория> <файлПриватногоКлюча> [версия]
 */
public final class RepoBuilder {

    public static void main(String[] args) throws Exception {
        // The repository and key arguments are required; with fewer than two arguments these lines
        // fail before anything is written.
        Path repo = Path.of(args[0]);
        Path keyFile = Path.of(args[1]);
        String version = args.length > 2 ? args[2] : "dev";
        // The version becomes the given value plus a minute-precision stamp, e.g. "1.2" turns into
        // "1.2+" followed by yyyyMMdd.HHmm, so runs in different minutes produce different version
        // strings.
        String build = DateTimeFormatter.ofPattern("yyyyMMdd.HHmm").format(LocalDateTime.now());
        PrivateKey key = Signatures.readPrivateKey(keyFile);

        Map<String, Object> manifest = Json.map(
                "format", 1L,
                "version", version + "+" + build,
                "appMain", "com.solbelia.launcher.app.SolbeliaApp");

        Path core = repo.resolve("core/core.jar");
        if (!Files.exists(core)) throw new IllegalStateException("нет " + core);
        manifest.put("core", entry(repo, core));

        List<Object> files = new ArrayList<>();
        for (Path p : list(repo.resolve("launcher"))) files.add(entry(repo, p));
        manifest.put("files", files);

        List<Object> game = new ArrayList<>();
        for (Path p : list(repo.resolve("game"))) {
            Map<String, Object> e = entry(repo, p);
            // Target is relative to the game folder, while path is relative to the repository
            // root: game/mods/a.jar gets path "game/mods/a.jar" and target "mods/a.jar".
            e.put("target", repo.resolve("game").relativize(p).toString().replace('\\', '/'));
            e.put("mode", "always");
            game.add(e);
        }
        // Both modes share one list, with all "always" entries placed before the "once" ones.
        for (Path p : list(repo.resolve("game-once"))) {
            Map<String, Object> e = entry(repo, p);
            e.put("target", repo.resolve("game-once").relativize(p).toString().replace('\\', '/'));
            e.put("mode", "once");
            game.add(e);
        }
        manifest.put("game", game);

        byte[] body = Json.write(manifest, true).getBytes(StandardCharsets.UTF_8);
        Files.write(repo.resolve("manifest.json"), body);
        Files.writeString(repo.resolve("manifest.json.sig"), Signatures.sign(body, key), StandardCharsets.UTF_8);

        System.out.println("=====================================================");
        System.out.println(" Репозиторий собран: " + repo.toAbsolutePath());
        System.out.println(" Версия: " + manifest.get("version"));
        System.out.println(" Файлов лаунчера: " + files.size() + ", файлов игры: " + game.size());
        System.out.println(" Залейте СОДЕРЖИМОЕ этой папки на сервер в solbelia-launcher/repo/");
        System.out.println("=====================================================");
    }

    private static List<Path> list(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting fixes the file order, so unchanged folders yield the same manifest order on
            // every run.
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static Map<String, Object> entry(Path repo, Path file) throws Exception {
        // Backslashes are replaced so that paths built on Windows still use forward slashes in the
        // manifest.
        return Json.map(
                "path", repo.relativize(file).toString().replace('\\', '/'),
                "sha256", Hashing.sha256(file),
                "size", Files.size(file));
    }
}
