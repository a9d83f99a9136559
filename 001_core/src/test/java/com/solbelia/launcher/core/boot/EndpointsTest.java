package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.Local;
import com.solbelia.launcher.core.net.Http;
import com.solbelia.launcher.core.util.Json;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EndpointsTest {

    @TempDir Path dir;

    @AfterEach
    void clearOverride() {
        System.clearProperty("solbelia.endpoints");
    }

    @Test
    void candidatesAreLastThenSavedThenBuiltInOrOnlyTheOverride() throws Exception {
        Json.write(dir.resolve("endpoints.json"), Json.map("last", "last.example",
                "list", List.of("list.example:7000", "http://last.example:25611/")));
        Endpoints e = new Endpoints(dir);
        assertEquals(List.of("http://last.example:25611", "http://list.example:7000", "http://localhost:25611"),
                e.candidates());
        System.setProperty("solbelia.endpoints", "one.example, https://two.example:443/");
        assertEquals(List.of("http://one.example:25611", "https://two.example:443"), e.candidates());
    }

    @Test
    void brokenSavedFileStartsEmptyAndBadInputIsRejected() throws Exception {
        Files.writeString(dir.resolve("endpoints.json"), "{broken");
        assertEquals(List.of("http://localhost:25611"), new Endpoints(dir).candidates());
        assertNull(Endpoints.normalize("   "));
        assertNull(Endpoints.normalize("bad host"));
        assertEquals("http://host.example:25611", Endpoints.normalize(" host.example/ "));
    }

    @Test
    void firstInOrderWinsAndRememberSavesWhatTheServerSaid() throws Exception {
        HttpServer slow = Local.server(ex -> {
            try { Thread.sleep(700); } catch (InterruptedException ignored) { }
            Local.reply(ex, 200, "{\"solbeliaLauncher\": true, \"addresses\": [\"a.example\", \"b.example\"],"
                    + " \"contactMessage\": \"Пишите в Discord\", \"siteUrl\": \"http://site.example//\"}");
        });
        HttpServer fast = Local.server(ex -> Local.reply(ex, 200, "{\"solbeliaLauncher\": true}"));
        HttpServer other = Local.server(ex -> Local.reply(ex, 200, "{\"status\": \"ok\"}"));
        try {
            Endpoints e = new Endpoints(dir);
            Http http = new Http();
            assertNull(e.probe(List.of(Local.url(other)), http), "a server without solbeliaLauncher");

            Endpoints.Probe p = e.probe(List.of(Local.url(slow), Local.url(fast)), http);
            assertEquals(Local.url(slow), p.endpoint());
            e.remember(p);
            Map<String, Object> saved = Json.readObject(dir.resolve("endpoints.json"));
            assertEquals(Local.url(slow), Json.str(saved, "last", null));
            assertEquals(List.of("a.example", "b.example"), Json.strings(saved, "list"));
            assertEquals("http://site.example", e.siteUrl());

            // A later status without addresses or message keeps what was saved.
            e.remember(e.probe(List.of(Local.url(fast)), http));
            Endpoints reread = new Endpoints(dir);
            assertEquals(List.of("http://127.0.0.1:" + fast.getAddress().getPort(),
                    "http://a.example:25611", "http://b.example:25611", "http://localhost:25611"), reread.candidates());
            assertEquals("Пишите в Discord", reread.contactMessage());
        } finally {
            slow.stop(0); fast.stop(0); other.stop(0);
        }
    }
}
