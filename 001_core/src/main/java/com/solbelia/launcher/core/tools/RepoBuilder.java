/*
 * Builds a signed update manifest for a repository folder. main reads the private key, requires
 * core/core.jar, walks the launcher, game and game-once subtrees, and uses entry to record each
 * regular file's path, SHA-256 and size. Game entries also get a target path relative to their own
 * subfolder and a mode of "always" or "once". The manifest is serialized once to UTF-8 bytes,
 * written as manifest.json, and those same bytes are signed into manifest.json.sig.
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
 * Собирает папку репозитория на раздачу: manifest.json + manifest.json.sig.
 * Аргументы: <папка_репо> <signing.key> [версия]
 * <p>
 * Структура репо:
 *   core/core.jar      — ядро (обязательно, запись "core")
 *   launcher/...       — файлы лаунчера (рекурсивно, запись "files")
 *   game/...           — файлы игры (рекурсивно), режим "always"
 *   game-once/...      — файлы игры (рекурсивно), режим "once"
 */
public final class RepoBuilder {

    public static void main(String[] args) throws Exception {
        Path repo = Path.of(args[0]);
        Path keyFile = Path.of(args[1]);
        // With no third argument the label is "dev"; the minute-resolution build stamp is always
        // appended after "+", giving a form like version+yyyyMMdd.HHmm.
        String version = args.length > 2 ? args[2] : "dev";
        String build = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd.HHmm"));

        PrivateKey key = Signatures.readPrivateKey(keyFile);

        Map<String, Object> manifest = Json.map(
                "format", 1L,
                "version", version + "+" + build,
                "appMain", "com.solbelia.launcher.app.SolbeliaApp"
        );

        Path core = repo.resolve("core/core.jar");
        // The core jar is the only mandatory file, and its absence aborts the build before
        // anything is written.
        if (!Files.exists(core)) {
            throw new IllegalStateException("нет " + core);
        }
        manifest.put("core", entry(repo, core));

        List<Object> files = new ArrayList<>();
        for (Path p : list(repo.resolve("launcher"))) {
            files.add(entry(repo, p));
        }
        manifest.put("files", files);

        List<Object> game = new ArrayList<>();
        for (Path p : list(repo.resolve("game"))) {
            Map<String, Object> e = entry(repo, p);
            // путь относительно game/
            e.put("target", repo.resolve("game").relativize(p).toString().replace('\\', '/'));
            e.put("mode", "always");
            game.add(e);
        }
        // game-once entries are appended to the same "game" array, after all "always" entries.
        for (Path p : list(repo.resolve("game-once"))) {
            Map<String, Object> e = entry(repo, p);
            e.put("target", repo.resolve("game-once").relativize(p).toString().replace('\\', '/'));
            e.put("mode", "once");
            game.add(e);
        }
        manifest.put("game", game);

        // The signature covers exactly the bytes written to manifest.json, so neither side may be
        // re-serialized separately or the signature will no longer match.
        byte[] body = Json.write(manifest, true).getBytes(StandardCharsets.UTF_8);
        Files.write(repo.resolve("manifest.json"), body);
        Files.writeString(repo.resolve("manifest.json.sig"),
                Signatures.sign(body, key), StandardCharsets.UTF_8);

        System.out.println("=====================================================");
        System.out.println(" Репозиторий собран: " + repo.toAbsolutePath());
        System.out.println(" Версия: " + manifest.get("version"));
        System.out.println(" Файлов лаунчера: " + files.size() + ", файлов игры: " + game.size());
        System.out.println(" Залейте СОДЕРЖИМОЕ этой папки на сервер в launcher/launchrepo/");
        System.out.println("=====================================================");
    }

    /**
     * A missing folder yields an empty list, so an absent launcher, game or game-once section
     * becomes an empty array; sorting by path keeps entry order stable between builds.
     */
    private static List<Path> list(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // try-with-resources closes the directory handles that Files.walk keeps open while
        // streaming.
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /**
     * path is relative to the repo root with '/' separators, which keeps the folder prefix such as
     * "launcher/".
     */
    private static Map<String, Object> entry(Path repo, Path file) throws Exception {
        return Json.map(
                "path", repo.relativize(file).toString().replace('\\', '/'),
                "sha256", Hashing.sha256(file),
                "size", Files.size(file)
        );
    }
}
