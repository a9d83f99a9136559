package com.solbelia.launcher.core.boot;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.solbelia.launcher.core.boot.BootUi.*;
import static org.junit.jupiter.api.Assertions.*;

class BootWindowTest {

    @Test
    void statusButtonShowsTheVerdictAndRetriesOnlyWhenTheServerIsBack() throws Exception {
        BootWindow w = new BootWindow();
        w.show();
        try {
            CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> w.askAddress("Нет связи", "Ошибка", "old",
                    () -> new ServerCheck.Result(ServerCheck.Verdict.VPN, "Выключите VPN")));
            waitFor("the form", () -> buttons(w) == 3);
            assertEquals("old", onEdt(() -> field(w).getText()));
            assertEquals("Ошибка", error(w));
            press(w, STATUS);
            waitFor("the verdict", () -> message(w).equals("Выключите VPN"));
            assertEquals("", error(w));
            assertFalse(answer.isDone());
            type(w, "host.example");
            onEdt(() -> { field(w).postActionEvent(); return null; });
            assertEquals("host.example", answer.get(30, TimeUnit.SECONDS), "Enter submits the field");

            answer = CompletableFuture.supplyAsync(() -> w.askAddress("Нет связи", null, null,
                    () -> new ServerCheck.Result(ServerCheck.Verdict.SERVER_BACK, "Сервер снова отвечает")));
            waitFor("the form", () -> buttons(w) == 3);
            press(w, STATUS);
            assertEquals("", answer.get(30, TimeUnit.SECONDS));

            answer = CompletableFuture.supplyAsync(() -> w.askAddress("Нет связи", null, null));
            waitFor("the form without «Статус»", () -> buttons(w) == 2);
            press(w, EXIT);
            assertNull(answer.get(30, TimeUnit.SECONDS));
        } finally {
            w.close();
        }
    }
}
