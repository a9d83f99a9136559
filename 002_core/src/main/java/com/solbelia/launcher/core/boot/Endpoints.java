/*
 * Builds an ordered, deduplicated list of server URLs, taken either from a system property
 * override or from a saved JSON file plus a bundled list. It then probes them concurrently and
 * picks the earliest listed one whose status reply marks itself as this launcher's server. Every
 * input passes through normalize, which reduces it to scheme, host and port. The saved map is
 * loaded once in the constructor, updated in memory by remember and addManual, and rewritten to
 * endpoints.json after each change.
 */
package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.util.Json;
import com.solbelia.launcher.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Список адресов сервера SOLBELIA (порт 25611).
 *
 * <p>Порядок опроса: сначала последний успешный адрес, затем сохранённые,
 * затем встроенный список ядра.
 */
public final class Endpoints {

    public static final int DEFAULT_PORT = 25611;

    private final Path savedFile;
    /**
     * Mutable JSON object held in memory; the keys used are last, list and contactMessage.
     */
    private Map<String, Object> saved;

    public Endpoints(Path dataDir) {
        this.savedFile = dataDir.resolve("endpoints.json");
        try {
            // A missing file starts empty, and any read or parse failure is also treated as empty
            // so startup continues.
            this.saved = Files.exists(savedFile) ? Json.readObject(savedFile) : Json.map();
        } catch (Exception e) {
            Log.warn("endpoints.json повреждён, начинаю с нуля", e);
            this.saved = Json.map();
        }
    }

    /** Кандидаты в порядке опроса (без дублей после нормализации). */
    public List<String> candidates() {
        LinkedHashSet<String> out = new LinkedHashSet<>();

        // Переопределение через системное свойство
        String override = System.getProperty("solbelia.endpoints");
        // An override replaces every other source: saved and built-in addresses are not consulted
        // at all.
        if (override != null && !override.isBlank()) {
            for (String s : override.split(",")) addNormalized(out, s);
            return new ArrayList<>(out);
        }

        // LinkedHashSet keeps the first position of each normalized URL, so the last successful
        // address comes first even if it also appears later in the saved or built-in list.
        addNormalized(out, Json.str(saved, "last", ""));
        for (String s : Json.strings(saved, "list")) addNormalized(out, s);
        for (String s : builtIn()) addNormalized(out, s);
        return new ArrayList<>(out);
    }

    private static void addNormalized(LinkedHashSet<String> set, String s) {
        String n = normalize(s);
        // Inputs that normalize to null, blank or unparseable, are dropped without notice.
        if (n != null) set.add(n);
    }

    /** "host" → "http://host:25611"; принимает уже готовый URL. */
    public static String normalize(String input) {
        if (input == null) return null;
        String s = input.trim();
        if (s.isEmpty()) return null;
        // A bare host or host:port gets an http scheme so URI parses it with an authority.
        if (!s.contains("://")) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        try {
            URI u = URI.create(s);
            if (u.getHost() == null) return null;
            int port = u.getPort() > 0 ? u.getPort() : DEFAULT_PORT;
            String scheme = u.getScheme() == null ? "http" : u.getScheme().toLowerCase();
            return scheme + "://" + u.getHost() + ":" + port;
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException for malformed syntax, and such input is
            // skipped here.
            return null;
        }
    }

    static List<String> builtIn() {
        try (InputStream in = Endpoints.class.getResourceAsStream("/endpoints.json")) {
            // A missing resource or a read failure gives an empty built-in list.
            if (in == null) return List.of();
            Map<String, Object> m = Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return Json.strings(m, "endpoints");
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Результат проверки одного адреса. */
    public record Probe(String endpoint, Map<String, Object> status) {}

    /**
     * Опрашивает адреса параллельно и возвращает первый по порядку списка
     * ответивший сервер SOLBELIA. Общее ожидание — не дольше ~8 с.
     */
    public Probe probe(List<String> endpoints, Http http) {
        if (endpoints.isEmpty()) return null;
        // One virtual thread per address, so all probes start at once.
        ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
        try {
            List<CompletableFuture<Map<String, Object>>> futures = new ArrayList<>();
            for (String ep : endpoints)
                futures.add(CompletableFuture.supplyAsync(() -> probeOne(ep, http), pool));
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
            Probe best = null;
            for (int i = 0; i < endpoints.size(); i++) {
                // All waits share one 8-second deadline; once it passes, each remaining future
                // gets a 1 ns wait, so only probes that have already finished still count.
                long left = Math.max(1, deadline - System.nanoTime());
                Map<String, Object> st;
                // Timeout, failure and interruption all count as no reply.
                try { st = futures.get(i).get(left, TimeUnit.NANOSECONDS); }
                catch (Exception e) { st = null; }
                Log.info("Адрес " + endpoints.get(i)
                        + " — " + (st != null ? "ОТВЕЧАЕТ" : "нет ответа"));
                // берём первый по списку отвечающий адрес
                if (st != null && best == null) best = new Probe(endpoints.get(i), st);
            }
            return best;
        } finally {
            // Interrupts probes still running after the selection.
            pool.shutdownNow();
        }
    }

    private static Map<String, Object> probeOne(String endpoint, Http http) {
        try {
            // Each request has its own 6-second timeout, below the overall 8-second deadline.
            String body = http.getString(endpoint + "/api/status", Duration.ofSeconds(6));
            Map<String, Object> st = Json.obj(Json.parse(body));
            // A reply counts only if solbeliaLauncher is true.
            if (Json.bool(st, "solbeliaLauncher", false)) return st;
            Log.warn(endpoint + " отвечает, но это не сервер SOLBELIA");
            return null;
        } catch (Exception e) {
            Log.info(endpoint + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }
    }

    /** Запоминает выбранный адрес и обновлённый список адресов сервера. */
    public void remember(Probe probe) {
        saved.put("last", probe.endpoint());
        // Непустой список адресов от сервера заменяет сохранённый
        List<String> list = Json.strings(probe.status(), "addresses");
        // An empty address list leaves the saved one untouched.
        if (!list.isEmpty()) saved.put("list", new ArrayList<>(list));
        // Сообщение для связи тоже приходит с сервера
        String msg = Json.str(probe.status(), "contactMessage", "");
        if (!msg.isBlank()) saved.put("contactMessage", msg);
        save();
    }

    public void addManual(String endpoint) {
        // The string is stored as given; candidates normalizes it when reading it back.
        saved.put("last", endpoint);
        save();
    }

    private void save() {
        try {
            // Called after each change; a write failure is only logged, and the in-memory map
            // keeps the update.
            Json.write(savedFile, saved);
        } catch (IOException e) {
            Log.warn("Не удалось сохранить endpoints.json", e);
        }
    }

    /** Сообщение «как связаться»: из кэша последнего ответившего сервера,
     *  иначе встроенное по умолчанию. */
    public String contactMessage() {
        // Order of sources: a message cached from a server, then the bundled text resource, then a
        // fixed string.
        String msg = Json.str(saved, "contactMessage", "");
        if (!msg.isBlank()) return msg;
        try (InputStream in = Endpoints.class.getResourceAsStream("/contact-message.txt")) {
            if (in != null) return new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        return "Не удалось подключиться к серверу.";
    }
}
