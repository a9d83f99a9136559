package com.solbelia.launcher.core.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Журнал ядра: launcher/logs/launcher.log и стандартный поток ошибок. */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static volatile Path file;

    private Log() {}

    /** Открывает launcher.log в папке логов; до вызова строки идут только в stderr. */
    public static void init(Path logsDir) {
        try {
            Files.createDirectories(logsDir);
            file = logsDir.resolve("launcher.log");
        } catch (IOException e) {
            System.err.println("Лог недоступен: " + e);
        }
    }

    public static void info(String msg) { write("INFO", msg, null); }

    public static void warn(String msg) { write("WARN", msg, null); }

    public static void warn(String msg, Throwable t) { write("WARN", msg, t); }

    public static void error(String msg, Throwable t) { write("ERROR", msg, t); }

    private static synchronized void write(String level, String msg, Throwable t) {
        StringBuilder line = new StringBuilder()
                .append('[').append(LocalDateTime.now().format(TIME)).append("] ")
                .append(level).append(' ').append(msg).append(System.lineSeparator());
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            line.append(sw);
        }
        System.err.print(line);
        Path f = file;
        if (f == null) return;
        try {
            Files.writeString(f, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The line has already gone to stderr.
        }
    }
}
