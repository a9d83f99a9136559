/*
 * Diagnoses a failed connection by escalating checks in order. It re-probes the server candidates,
 * asks the project site's status.php whether it sees the server, and finally fetches general
 * internet hosts. run() stops at the first conclusive step and returns a Verdict with a
 * player-facing message. Site and internet checks share reachable(), which treats any positive
 * status below 500 as the host being up.
 */
package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.util.Json;
import com.solbelia.launcher.core.util.Log;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Что делать, когда сервер недоступен: по очереди проверяем сам сервер,
 * сайт проекта (и что он знает о сервере) и общий доступ в интернет,
 * и по результату подсказываем игроку причину.
 */
public final class ServerCheck {

    public enum Verdict { SERVER_BACK, VPN, SERVER_DOWN, SITE_ONLY, BLOCKED, NO_INTERNET }

    public record Result(Verdict verdict, String text) {
        /**
         * True only for SERVER_BACK; every other verdict returns false.
         */
        public boolean retry() {
            return verdict == Verdict.SERVER_BACK;
        }
    }

    private ServerCheck() {}

    /**
     * Steps run in sequence and each request is capped by TIMEOUT, so a full failure can take over
     * half a minute.
     */
    public static Result run(Endpoints endpoints, Http http) {
        // 1. Сервер снова отвечает.
        if (endpoints.probe(endpoints.candidates(), http) != null) {
            return new Result(Verdict.SERVER_BACK, "Сервер снова отвечает — подключаюсь.");
        }
        // 2. Спрашиваем сайт проекта, открывается ли он и видит ли сервер.
        String site = endpoints.siteUrl();
        boolean siteOk = false;
        // Three states: null when status.php failed or had no online key, otherwise the site's own
        // view of the server.
        Boolean siteSeesServer = null;
        try {
            Http.Response r = http.request("GET", site + "/status.php", null, null, TIMEOUT);
            if (r.ok()) {
                siteOk = true;
                Map<String, Object> st = Json.obj(Json.parse(r.text()));
                if (st.containsKey("online")) {
                    siteSeesServer = Json.bool(st, "online", false);
                }
            }
        } catch (Exception e) {
            Log.info("Статус: status.php — " + e.getMessage());
        }
        // status.php may fail or return a non-OK status while the site still works, so the bare
        // site URL is tried as well; this fallback never sets siteSeesServer.
        if (!siteOk) siteOk = reachable(http, site);

        Log.info("Статус: сайт " + (siteOk ? "открывается" : "не открывается")
                + ", сервер с сайта: " + siteSeesServer);

        // With the site reachable, online=true gives VPN, online=false gives SERVER_DOWN, and an
        // unknown value gives SITE_ONLY.
        if (siteOk && Boolean.TRUE.equals(siteSeesServer)) {
            return new Result(Verdict.VPN,
                    "Сервер работает: сайт SOLBELIA его видит, а ваш компьютер — нет.\n"
                    + "Почти всегда мешает VPN или прокси. Выключите VPN "
                    + "(или добавьте лаунчер и Minecraft в исключения) "
                    + "и нажмите «Подключиться».\n"
                    + "VPN нет — проверьте антивирус или файрвол: им может не "
                    + "нравиться порт 25611.");
        }
        if (siteOk && Boolean.FALSE.equals(siteSeesServer)) {
            return new Result(Verdict.SERVER_DOWN,
                    "Сервер сейчас выключен — сайт SOLBELIA тоже его не видит.\n"
                    + "Дело не в вашем компьютере: подождите немного и "
                    + "нажмите «Подключиться». Новости — на сайте проекта.");
        }
        if (siteOk) {
            return new Result(Verdict.SITE_ONLY,
                    "Сайт SOLBELIA открывается, а сервер — нет.\n"
                    + "Скорее всего, мешает VPN или прокси: выключите VPN "
                    + "и нажмите «Подключиться».");
        }
        // 3. Сайт тоже молчит — проверяем общий доступ в интернет.
        for (String u : INTERNET) {
            if (reachable(http, u)) {
                return new Result(Verdict.BLOCKED,
                        "Интернет есть, но не открываются ни сервер, ни сайт SOLBELIA.\n"
                        + "Их может закрывать VPN, провайдер или антивирус — "
                        + "попробуйте выключить VPN. Если не поможет — у проекта "
                        + "временные неполадки, загляните позже.");
            }
        }
        return new Result(Verdict.NO_INTERNET,
                "Похоже, нет интернета: не открываются ни сервер, ни сайт, ни ya.ru.\n"
                + "Проверьте подключение и нажмите «Подключиться».");
    }

    private static boolean reachable(Http http, String url) {
        try {
            Http.Response r = http.request("GET", url, null, null, TIMEOUT);
            // A 403 or 404 still proves the host answered, while 5xx and non-positive statuses
            // count as unreachable.
            return r.status() > 0 && r.status() < 500;
        } catch (Exception e) {
            Log.info("Статус: " + url + " — " + e.getMessage());
            return false;
        }
    }

    /**
     * Package-visible so that Endpoints.siteUrl() can fall back to it when no valid site is saved.
     */
    static final String DEFAULT_SITE = "https://site.example";
    private static final List<String> INTERNET = List.of(
            "https://ya.ru",
            "https://www.cloudflare.com/cdn-cgi/trace");
    /**
     * Applies to each site and internet request made here; probe() uses its own timeouts.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(7);
}
