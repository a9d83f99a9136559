package com.solbelia.launcher.starter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 *Обёртка-бутстрап: единственный класс на старте лаунчера.
 *
 *Логика запуска: в launcher/core/core.jar лежит актуальное ядро.
 *Если его нет или оно повреждено — распаковываем вшитое ядро
 *из ресурсов (/embedded/core.jar); скачанное обновление ядра
 *лежит рядом как core.jar.pending.
 */
public final class Starter {

    private static final String CORE_MAIN = "com.solbelia.launcher.core.CoreMain";

    /** Загрузчик ядра, чтобы иметь возможность его закрыть перед заменой core.jar на встроенное. */
    private static URLClassLoader loader;

    public static void main(String[] args) {
        // отключаем масштабирование Java2D и сглаживание шрифтов.
        System.setProperty("sun.java2d.uiScale", "1");
        // These properties are read when the AWT toolkit starts, so they must be set before the
        // installer or the core touches Swing.
        System.setProperty("sun.java2d.uiScale.enabled", "false");
        System.setProperty("awt.useSystemAAFontSettings", "off");
        System.setProperty("swing.aatext", "false");

        // режим установщика
        if (Arrays.asList(args).contains("--install")) {
            Installer.run(args);
            return;
        }
        // режим удаления из «Программы и компоненты»
        if (Arrays.asList(args).contains("--uninstall")) {
            Uninstaller.run(root(location()));
            return;
        }

        Path location = location();
        Path root = root(location);
        Path coreDir = root.resolve("launcher").resolve("core");

        try {
            Files.createDirectories(coreDir);

            // обновление уже было скачано в .pending — ставим его на место core.jar.
            applyPending(coreDir);

            Path core = coreDir.resolve("core.jar");

            // если ядра нет или оно повреждено — кладём вшитое из starter.jar
            if (!isValidJar(core)) {
                log(root, "Ядро отсутствует или повреждено — ставлю встроенное");
                extractEmbedded(core);
            }

            // InvocationTargetException is itself a ReflectiveOperationException, so any exception
            // thrown out of start, not only a LinkageError, leads to the rollback below.
            try {
                invoke(core, args, root, location);
            } catch (ReflectiveOperationException | LinkageError e) {
                // ядро не запустилось — откатываемся на вшитое и пробуем ещё раз.
                log(root, "Ядро не запустилось, откат на встроенное: " + stack(e));
                // The old loader keeps core.jar open; closing it first lets the move in
                // extractEmbedded replace the file.
                closeLoader();
                extractEmbedded(core);
                // A second failure is not caught here and ends in the dialog and exit code 1
                // below.
                invoke(core, args, root, location);
            }
        } catch (Throwable t) {
            log(root, "Критическая ошибка: " + stack(t));
            JOptionPane.showMessageDialog(null,
                    "Лаунчер SOLBELIA не смог запуститься.\n" + t + "\n\nЛог: " + root.resolve("launcher/logs/starter.log"),
                    "SOLBELIA", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    private static void invoke(Path core, String[] args, Path root, Path location) throws Exception {
        // родитель — platform classloader: классы самого starter ядру не видны.
        loader = new URLClassLoader("solbelia-core", new URL[]{core.toUri().toURL()},
                ClassLoader.getPlatformClassLoader());
        // Core code that loads classes through the context loader then finds its own classes, not
        // the starter's.
        Thread.currentThread().setContextClassLoader(loader);

        Class<?> main = loader.loadClass(CORE_MAIN);
        // The core must expose a public static start(String[], Path, Path).
        Method start = main.getMethod("start", String[].class, Path.class, Path.class);
        try {
            // The cast passes args as one argument instead of spreading it as the varargs array.
            start.invoke(null, (Object) args, root, location);
        } catch (InvocationTargetException e) {
            // LinkageError поднимаем наверх без обёртки,
            // чтобы основной поток откатил core.jar на вшитый. Остальное — как есть.
            if (e.getCause() instanceof LinkageError le) {
                throw le;
            }
            throw e;
        }
    }

    private static void closeLoader() {
        try {
            if (loader != null) {
                loader.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Если скачано обновление ядра, но ещё не установлено (core.jar.pending) —
     * ставим его на место core.jar, повторяя попытки, пока файл не освободится.
     */
    private static void applyPending(Path coreDir) throws InterruptedException {
        Path pending = coreDir.resolve("core.jar.pending");
        if (!Files.exists(pending)) {
            return;
        }
        Path core = coreDir.resolve("core.jar");
        if (!isValidJar(pending)) {
            try { Files.deleteIfExists(pending); } catch (IOException ignored) { }
            return; // битое обновление — выбрасываем
        }
        // At most 20 tries of 500 ms, about 10 seconds, before giving up until the next start.
        for (int i = 0; i < 20; i++) {
            try {
                Files.move(pending, core, StandardCopyOption.REPLACE_EXISTING);
                return; // установлено
            } catch (IOException e) {
                Thread.sleep(500); // файл ещё захвачен — ждём
            }
        }
        // не удалось поставить — оставляем pending, повторим при следующем старте
    }

    private static void extractEmbedded(Path core) throws IOException {
        try (InputStream in = Starter.class.getResourceAsStream("/embedded/core.jar")) {
            if (in == null) {
                throw new IOException("в starter нет встроенного ядра");
            }
            // Copying to a temporary file and then moving means a failed copy never leaves a
            // half-written core.jar; a leftover tmp is overwritten.
            Path tmp = core.resolveSibling("core.jar.tmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, core, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean isValidJar(Path jar) {
        if (!Files.isRegularFile(jar)) {
            return false;
        }
        try (ZipFile z = new ZipFile(jar.toFile())) {
            // A jar counts as valid when it opens as a zip and has the entry
            // com/solbelia/launcher/core/CoreMain.class; other entries are not checked.
            return z.getEntry(CORE_MAIN.replace('.', '/') + ".class") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Путь к самому этому файлу: jar при обычном запуске или classes при запуске из IDE. */
    private static Path location() {
        try {
            return Path.of(Starter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            // Any failure to turn the code source into a path falls back to the current directory.
            return Path.of("").toAbsolutePath();
        }
    }

    /**
     * Корень данных. Порядок:
     *  1) системное свойство solbelia.root;
     *  2) jpackage.app-path — путь к exe установленной версии; если exe лежит в папке bin,
     *     а рядом с ней есть lib, корень — родитель папки bin, иначе — папка exe;
     *  3) папка, в которой лежит jar;
     *  4) текущая папка.
     */
    private static Path root(Path location) {
        String prop = System.getProperty("solbelia.root");
        if (prop != null && !prop.isBlank()) {
            return Path.of(prop).toAbsolutePath();
        }
        String app = System.getProperty("jpackage.app-path");
        if (app != null && !app.isBlank()) {
            // For <dir>\bin\app.exe with <dir>\lib present, the root is <dir>; otherwise it is
            // <dir>\bin.
            Path dir = Path.of(app).toAbsolutePath().getParent();
            // exe в bin рядом с lib — корень на уровень выше
            if (dir.getFileName() != null && dir.getFileName().toString().equals("bin")
                    && Files.isDirectory(dir.getParent().resolve("lib"))) {
                return dir.getParent();
            }
            return dir;
        }
        // When running from a classes directory, this check fails and the current directory is
        // used.
        if (Files.isRegularFile(location)) {
            return location.toAbsolutePath().getParent();
        }
        return Path.of("").toAbsolutePath();
    }

    private static void log(Path root, String msg) {
        try {
            Path logs = root.resolve("launcher").resolve("logs");
            Files.createDirectories(logs);
            // The log is appended to. Write errors are ignored, and the message still goes to
            // stderr.
            Files.writeString(logs.resolve("starter.log"),
                    "[" + LocalDateTime.now() + "] " + msg + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
        System.err.println(msg);
    }

    private static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
