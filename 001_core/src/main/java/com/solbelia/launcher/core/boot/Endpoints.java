/*
 * Builds the ordered list of server addresses to try, probes them in parallel against /api/status,
 * and keeps what the winning server reports in endpoints.json under the data directory.
 * candidates() uses either the system-property override or, without one, the saved last address,
 * the saved list and the bundled resource list. Each address goes through normalize() and is
 * deduplicated in first-seen order. probe() takes that list and returns the first responding
 * candidate in list order. remember() copies that candidate's details into the shared saved map,
 * which siteUrl() and contactMessage() read back with defaults.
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
 * Где искать сервер SOLBELIA. Порядок кандидатов: последний удачный адрес,
 * сохранённый список, затем вшитые в лаунчер адреса.
 */
public final class Endpoints {

    /**
     * Port that normalize() appends when the input has none; ServerCheck's VPN hint text names the
     * same number.
     */
    public static final int DEFAULT_PORT = 25611;

    private final Path savedFile;
    /**
     * In-memory copy of endpoints.json; remember() and addManual() change it, and each rewrites
     * the whole file through save().
     */
    private Map<String, Object> saved;

    public Endpoints(Path dataDir) {
        this.savedFile = dataDir.resolve("endpoints.json");
        try {
            // A missing file starts an empty map, and any read or parse failure is logged and also
            // treated as empty, so a corrupt file does not stop construction.
            this.saved = Files.exists(savedFile) ? Json.readObject(savedFile) : Json.map();
        } catch (Exception e) {
            Log.warn("endpoints.json повреждён, начинаю с нуля", e);
            this.saved = Json.map();
        }
    }

    /** Кандидаты в приоритетном порядке; первый успешно ответивший /status побеждает. */
    public List<String> candidates() {
        // LinkedHashSet keeps the first occurrence, so an address seen again later keeps its
        // earlier, higher priority.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // override от разработчика (при -Dmirin.endpoints пробуем ТОЛЬКО их)
        String override = System.getProperty("solbelia.endpoints");
        // When the solbelia.endpoints property is non-blank, only its comma-separated entries are
        // used, and saved and bundled addresses are skipped entirely.
        if (override != null && !override.isBlank()) {
            for (String s : override.split(",")) addNormalized(out, s);
            return new ArrayList<>(out);
        }
        // The empty default makes normalize() return null, so a missing last address adds nothing.
        addNormalized(out, Json.str(saved, "last", ""));
        for (String s : Json.strings(saved, "list")) addNormalized(out, s);
        for (String s : builtIn()) addNormalized(out, s);
        return new ArrayList<>(out);
    }

    private static void addNormalized(LinkedHashSet<String> set, String s) {
        String n = normalize(s);
        if (n != null) set.add(n);
    }

    /** Любой ввод (ip, хост, с портом или без) → "scheme://host:port". Пусто → null. */
    public static String normalize(String input) {
        if (input == null) return null;
        String s = input.trim();
        if (s.isEmpty()) return null;
        if (!s.contains("://")) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        try {
            URI u = URI.create(s);
            if (u.getHost() == null) return null;
            // getPort() returns -1 when the URI has no explicit port.
            int port = u.getPort() > 0 ? u.getPort() : DEFAULT_PORT;
            String scheme = u.getScheme() == null ? "http" : u.getScheme().toLowerCase();
            return scheme + "://" + u.getHost() + ":" + port;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static List<String> builtIn() {
        try (InputStream in = Endpoints.class.getResourceAsStream("/endpoints.json")) {
            if (in == null) return List.of();
            // Reads the "endpoints" array from the bundled classpath resource; if the resource is
            // absent or reading it fails, the list is empty.
            Map<String, Object> m = Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return Json.strings(m, "endpoints");
        } catch (IOException e) {
            return List.of();
        }
    }

    public record Probe(String endpoint, Map<String, Object> status) {}

    /** Пробует всех кандидатов параллельно; лог — куда именно ходили и кто ответил. */
    public Probe probe(List<String> endpoints, Http http) {
        if (endpoints.isEmpty()) return null;
        // Virtual threads let every candidate block on its own HTTP call at the same time;
        // shutdownNow in finally interrupts any that are still running once a result is chosen.
        ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
        try {
            List<CompletableFuture<Map<String, Object>>> futures = new ArrayList<>();
            for (String ep : endpoints) {
                futures.add(CompletableFuture.supplyAsync(() -> probeOne(ep, http), pool));
            }
            // One 8-second budget is shared by all waits, and each get() uses whatever remains.
            // Once the budget runs out, later futures get 1 ns and count as no answer unless they
            // have already finished.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
            Probe best = null;
            for (int i = 0; i < endpoints.size(); i++) {
                long left = Math.max(1, deadline - System.nanoTime());
                Map<String, Object> st;
                try {
                    st = futures.get(i).get(left, TimeUnit.NANOSECONDS);
                } catch (Exception e) {
                    st = null;
                }
                Log.info("Адрес " + endpoints.get(i) + " — " + (st != null ? "ОТВЕЧАЕТ" : "нет ответа"));
                // Every result is still awaited and logged, but the first responder in list order
                // wins, not the fastest; e.g. if only candidates 2 and 3 answer, candidate 2 is
                // returned.
                if (st != null && best == null) best = new Probe(endpoints.get(i), st);
            }
            return best;
        } finally {
            pool.shutdownNow();
        }
    }

    private static Map<String, Object> probeOne(String endpoint, Http http) {
        try {
            // The 6-second request timeout stays under the 8-second overall budget in probe().
            String body = http.getString(endpoint + "/api/status", Duration.ofSeconds(6));
            Map<String, Object> st = Json.obj(Json.parse(body));
            // Any other service on that address is rejected unless it reports solbeliaLauncher=true.
            if (Json.bool(st, "solbeliaLauncher", false)) return st;
            Log.warn(endpoint + " отвечает, но это не сервер SOLBELIA");
            return null;
        } catch (Exception e) {
            Log.info(endpoint + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }
    }

    /** Запомнить удачный адрес и всё, что он сообщил о себе. */
    public void remember(Probe probe) {
        // Overwriting the last address makes the next candidates() call try it first.
        saved.put("last", probe.endpoint());
        List<String> list = Json.strings(probe.status(), "addresses");
        // An empty addresses list keeps the previously saved list rather than wiping it.
        if (!list.isEmpty()) saved.put("list", new ArrayList<>(list));
        String msg = Json.str(probe.status(), "contactMessage", "");
        if (!msg.isBlank()) saved.put("contactMessage", msg);
        String site = Json.str(probe.status(), "siteUrl", "");
        // Only values starting with http are kept, with trailing slashes stripped so that site +
        // "/status.php" has a single slash.
        if (site.startsWith("http")) saved.put("site", site.replaceAll("/+$", ""));
        save();
    }

    /** Базовый URL сайта проекта — из /status, с запасным адресом. */
    public String siteUrl() {
        String s = Json.str(saved, "site", "");
        return s.startsWith("http") ? s : ServerCheck.DEFAULT_SITE;
    }

    /** Адрес, который игрок ввёл руками. */
    public void addManual(String endpoint) {
        // Stored as typed, without normalization; candidates() normalizes it when reading.
        saved.put("last", endpoint);
        save();
    }

    private void save() {
        try {
            Json.write(savedFile, saved);
        } catch (IOException e) {
            Log.warn("Не удалось сохранить endpoints.json", e);
        }
    }

    /**
     * Looks first for the message saved from the last successful status, then the trimmed bundled
     * contact-message.txt, then a fixed fallback text.
     */
    public String contactMessage() {
        String msg = Json.str(saved, "contactMessage", "");
        if (!msg.isBlank()) return msg;
        try (InputStream in = Endpoints.class.getResourceAsStream("/contact-message.txt")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        return "Не удалось подключиться к серверу.";
    }
}
