/*
 * Drives ServerCheck.run through its verdicts using two loopback servers: one answers like the
 * launcher's server with a marker JSON, and the other acts as the site, whose /status.php body and
 * status code the test changes between runs. The solbelia.endpoints system property selects the
 * server address for each run, and clearOverride removes it so that it cannot leak into other
 * tests.
 */
package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.Local;
import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.util.Json;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.solbelia.launcher.core.boot.ServerCheck.Verdict.*;
import static org.junit.jupiter.api.Assertions.*;

class ServerCheckTest {

    @TempDir Path dir;

    @AfterEach
    void clearOverride() {
        System.clearProperty("solbelia.endpoints");
    }

    @Test
    void verdictsFromTheServerAndTheSite() throws Exception {
        Http http = new Http();
        // One-element arrays let the handler lambda see values that the test changes later.
        String[] status = {"{\"online\": true}"};
        int[] code = {200};
        HttpServer server = Local.server(ex -> Local.reply(ex, 200, "{\"solbeliaLauncher\": true}"));
        HttpServer site = Local.server(ex -> {
            if (ex.getRequestURI().getPath().equals("/status.php")) Local.reply(ex, code[0], status[0]);
            else Local.reply(ex, 200, "<html>SOLBELIA</html>");
        });
        try {
            // Endpoints reads the site URL from endpoints.json in dir, while the server address
            // comes from the property.
            Json.write(dir.resolve("endpoints.json"), Json.map("site", Local.url(site)));
            Endpoints endpoints = new Endpoints(dir);

            System.setProperty("solbelia.endpoints", Local.url(server));
            ServerCheck.Result back = ServerCheck.run(endpoints, http);
            assertEquals(SERVER_BACK, back.verdict());
            assertTrue(back.retry());

            // A dead port makes the server unreachable while the site still answers, which yields
            // VPN with no retry and a text that mentions VPN.
            System.setProperty("solbelia.endpoints", "127.0.0.1:" + Local.deadPort());
            ServerCheck.Result vpn = ServerCheck.run(endpoints, http);
            assertEquals(VPN, vpn.verdict());
            assertFalse(vpn.retry());
            assertTrue(vpn.text().contains("VPN"));

            status[0] = "{\"online\": false}";
            assertEquals(SERVER_DOWN, ServerCheck.run(endpoints, http).verdict());

            // A status body without an online field tells nothing about the server, so only the
            // site counts as reachable.
            status[0] = "{\"players\": 3}";
            assertEquals(SITE_ONLY, ServerCheck.run(endpoints, http).verdict());

            // Even a 404 from status.php gives SITE_ONLY, because the site root still returns a
            // page.
            code[0] = 404;
            assertEquals(SITE_ONLY, ServerCheck.run(endpoints, http).verdict(), "site root still opens");
        } finally {
            server.stop(0); site.stop(0);
        }
    }
}
