package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.util.Hashing;
import com.solbelia.launcher.core.util.Json;
import com.solbelia.launcher.core.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Зеркало репозитория с сервера обновлений: манифест, файлы лаунчера и загрузка core-слоя.
 * Файлы верифицируются хэшем из подписанного манифеста.
 */
public final class RepoSync {

    /** Подкаталоги лаунчера, состав которых сервер считает источником истины. */
    public static final List<String> MANAGED_DIRS = List.of("app", "theme", "config");

    private final Path root;
    private final Http http;
    private final String endpoint;
    private final PublicKey publicKey;

    public RepoSync(Path root, Http http, String endpoint, PublicKey publicKey) {
        this.root = root;
        this.http = http;
        this.endpoint = endpoint;
        this.publicKey = publicKey;
    }

    /**
     * Составляет URL файла репозитория, кодируя каждый сегмент пути в UTF-8.
     * Разделители пути {@code /} сохраняются.
     */
    String url(String relPath) {
        return endpoint + "/repo/" + encodePath(relPath);
    }

    /** Кодирует путь в UTF-8-байты для каждого сегмента, оставляя разделители {@code /} в покое. */
    public static String encodePath(String relPath) {
        StringBuilder sb = new StringBuilder();
        // The limit of -1 keeps empty segments, so repeated or trailing slashes survive; for
        // example "launcher/my file.txt" becomes "launcher/my%20file.txt".
        for (String seg : relPath.split("/", -1)) {
            if (!sb.isEmpty()) sb.append('/');
            // URLEncoder кодирует пробел как '+' (x-www-form-urlencoded), а в пути '+' остаётся
            // буквальным плюсом — поэтому заменяем его на %20.
            sb.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /** @return подписанный manifest.json; кидает {@link SecurityException}, если подпись неверна */
    public Map<String, Object> fetchManifest() throws IOException {
        byte[] body = http.getBytes(url("manifest.json"), Duration.ofSeconds(15));
        String sig = http.getString(url("manifest.json.sig"), Duration.ofSeconds(15));
        // The signature is checked over the exact downloaded bytes before anything is parsed, so
        // an unsigned body never reaches Json.
        if (!Signatures.verify(body, sig, publicKey))
            throw new SecurityException("подпись манифеста неверна — обновление отклонено");
        return Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
    }

    /**
     * Позитивный слепок: догоняет каталоги лаунчера ({@code app}/{@code theme}/{@code config}) до
     * состава сервера и удаляет на диске файлы, которых в манифесте больше нет.
     */
    public void syncLauncherFiles(Map<String, Object> manifest, Progress progress) throws IOException {
        Path launcherDir = root.resolve("launcher").normalize();
        List<Map<String, Object>> toDownload = new ArrayList<>();
        Set<Path> expected = new HashSet<>();
        long totalBytes = 0;
        for (Object o : Json.arr(manifest, "files")) {
            Map<String, Object> f = Json.obj(o);
            String path = Json.str(f, "path", "");
            // Only entries under launcher/ are mirrored here; the core entry is handled by
            // downloadCore.
            if (!path.startsWith("launcher/")) continue;
            Path local = safeResolve(root, path);
            // Both paths are normalized, so this prefix check backs up safeResolve against
            // anything that still lands outside launcher/.
            if (!local.startsWith(launcherDir))
                throw new SecurityException("путь вне папки лаунчера: " + path);
            // Up-to-date files are recorded as well, so the cleanup pass below keeps them.
            expected.add(local);
            if (!Hashing.matches(local, Json.str(f, "sha256", null), "SHA-256", Json.num(f, "size", -1)))
                {
                toDownload.add(f);
                // An entry without a size adds 0, so progress can reach 1.0 before the last such
                // file finishes.
                totalBytes += Json.num(f, "size", 0);
            }
        }
        AtomicLong done = new AtomicLong();
        // The floor of 1 avoids dividing by zero when nothing needs downloading or no sizes are
        // given.
        long total = Math.max(1, totalBytes);
        int i = 0;
        for (Map<String, Object> f : toDownload) {
            i++;
            String path = Json.str(f, "path", "");
            String name = path.substring(path.lastIndexOf('/') + 1);
            // The lambda needs an effectively final copy of the loop counter.
            final int index = i;
            progress.update("Обновление лаунчера: " + name + " (" + i + "/" + toDownload.size() + ")",
                    done.get() / (double) total);
            http.download(url(path), safeResolve(root, path),
                    Json.str(f, "sha256", null), "SHA-256", Json.num(f, "size", -1),
                    read -> { long downloaded = done.addAndGet(read);
                              progress.update("Обновление лаунчера: " + name + " (" + index + "/"
                                      + toDownload.size() + ")", downloaded / (double) total); });
        }
        if (!toDownload.isEmpty()) Log.info("Обновлено файлов лаунчера: " + toDownload.size());
        // Позитивный слепок: удаляем файлы, которых сервер больше не перечисляет.
        for (String dir : MANAGED_DIRS) {
            Path d = launcherDir.resolve(dir);
            if (!Files.isDirectory(d)) continue;
            List<Path> stale;
            try (Stream<Path> s = Files.walk(d)) {
                // The list is collected before deleting, so the tree is not changed while walk is
                // still open.
                stale = s.filter(Files::isRegularFile)
                        .filter(p -> !expected.contains(p.normalize())).toList();
            }
            for (Path p : stale) {
                Log.info("Удаляю устаревший файл лаунчера: " + root.relativize(p));
                Files.deleteIfExists(p);
            }
        }
    }

    /** Отличается ли core из манифеста от работающего core-jar. */
    public static boolean coreDiffers(Map<String, Object> manifest, Path runningCoreJar) {
        Map<String, Object> core = Json.obj(manifest, "core");
        String sha = Json.str(core, "sha256", "");
        // A missing hash or a missing or non-regular jar means no update.
        if (sha.isEmpty() || runningCoreJar == null || !Files.isRegularFile(runningCoreJar)) return false;
        return !Hashing.matches(runningCoreJar, sha, "SHA-256", -1);
    }

    /** Докачивает манифестный core-слой во {@code pending} с прогрессом. */
    public void downloadCore(Map<String, Object> manifest, Path pending, Progress progress) throws IOException {
        Map<String, Object> core = Json.obj(manifest, "core");
        // Defaults to 1 and has a floor of 1, which keeps the fraction finite when the manifest
        // gives no size or 0.
        long size = Math.max(1, Json.num(core, "size", 1));
        AtomicLong done = new AtomicLong();
        progress.update("Обновление ядра лаунчера...", 0);
        // Falls back to core/core.jar when the manifest names no path.
        http.download(url(Json.str(core, "path", "core/core.jar")), pending,
                Json.str(core, "sha256", null), "SHA-256", Json.num(core, "size", -1),
                read -> progress.update("Обновление ядра лаунчера...", done.addAndGet(read) / (double) size));
    }

    public interface Progress { void update(String stage, double fraction); }

    /** Разрешает относительный путь под {@code base}, отвергая path traversal и абсолютные пути. */
    public static Path safeResolve(Path base, String relative) {
        // A colon rejects drive letters and URL schemes, and a backslash rejects Windows
        // separators that split("/") would not see.
        boolean bad = relative.isEmpty() || relative.startsWith("/") || relative.contains(":")
                || relative.contains("\\");
        // Empty, "." and ".." segments are refused, so "a//b" and "a/../b" both fail.
        for (String seg : relative.split("/"))
            if (seg.isEmpty() || seg.equals("..") || seg.equals(".")) bad = true;
        if (bad) throw new SecurityException("недопустимый путь: " + relative);
        return base.resolve(relative).normalize();
    }
}
