/*
 * Stand-in for the launcher's interface, which the project's server delivers as launcher/app/*.jar
 * and which is not in this repository. It only prints what the core handed over and returns.
 * Built against the core jar by stubs/start.sh.
 */
package com.solbelia.launcher.app;

import com.solbelia.launcher.core.api.LauncherContext;
import com.solbelia.launcher.core.util.Log;

import java.util.List;

public final class SolbeliaApp {

    private SolbeliaApp() {}

    public static void launch(LauncherContext ctx) {
        List<String> lines = List.of(
                "Интерфейс-заглушка запущен",
                "Сервер: " + ctx.endpoint(),
                "Версия лаунчера: " + ctx.launcherVersion() + ", ядро: " + ctx.coreVersion(),
                "Файлов игры в манифесте: " + ctx.gameFiles().size(),
                "Статус сервера: " + ctx.serverStatus());
        for (String line : lines) {
            System.out.println(line);
            // The log keeps the lines too, since a restarted launcher has no terminal to print to.
            Log.info(line);
        }
    }
}
