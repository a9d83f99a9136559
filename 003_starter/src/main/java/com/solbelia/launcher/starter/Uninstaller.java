/*
 * Removes an installed copy of the program on Windows. register writes an uninstall entry under
 * KEY whose command reopens the exe with --uninstall. run asks which files to keep, deletes the
 * shortcuts and the registry entry, and then hands file removal to a cmd.exe command that runs
 * after the JVM has exited. On other systems register, removeShortcuts and deleteLater return at
 * once, but run still shows its dialogs.
 */
package com.solbelia.launcher.starter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * Удаление установленного SOLBELIA. Запускается из установленного starter
 * с параметром --uninstall; {@code root} — корень установки.
 *
 * Удаляет ярлыки и запись в «Программы и компоненты», а саму папку удаляет
 * фоновая команда через несколько секунд после выхода программы.
 */
final class Uninstaller {

    /**
     * Both reg add in register and reg delete in run use this key, so changing it leaves entries
     * written under the old key in place.
     */
    private static final String KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\MIRIN";

    private Uninstaller() {
    }

    /** Регистрирует SOLBELIA в «Программы и компоненты» для Windows. */
    static void register(Path dir, Path exe) {
        if (!Installer.isWindows()) {
            return;
        }
        // DisplayIcon appends ",0", the first icon inside the exe. UninstallString quotes the path
        // so spaces survive and adds --uninstall, which Starter.main sends to run.
        String e = exe.toString();
        String[][] values = {
                {"DisplayName", "REG_SZ", "SOLBELIA"},
                {"DisplayIcon", "REG_SZ", e + ",0"},
                {"Publisher", "REG_SZ", "SOLBELIA"},
                {"InstallLocation", "REG_SZ", dir.toString()},
                {"UninstallString", "REG_SZ", "\"" + e + "\" --uninstall"},
                {"NoModify", "REG_DWORD", "1"},
                {"NoRepair", "REG_DWORD", "1"},
        };
        for (String[] v : values) {
            // Each value is written by its own reg process, and /f overwrites an existing value
            // without a prompt. A failure is only printed to stderr by run(List).
            run(List.of("reg", "add", KEY, "/v", v[0], "/t", v[1], "/d", v[2], "/f"));
        }
    }

    static void run(Path root) {
        Object[] options = {"Удалить всё", "Оставить игру и настройки", "Отмена"};
        int choice = JOptionPane.showOptionDialog(null,
                "Удалить SOLBELIA из папки\n" + root + " ?\n\n"
                + "«Оставить игру и настройки» — сохранятся папки game (игра, сборка, скриншоты)\n"
                + "и launcher (вход, настройки); при переустановке туда же ничего не скачается заново.",
                "Удаление SOLBELIA", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[2]);
        // showOptionDialog returns the index of the button pressed, or -1 when the window is
        // closed. Any result other than 0 or 1 exits before anything is removed.
        if (choice != 0 && choice != 1) {
            System.exit(0); // отмена или закрытие окна
        }
        boolean all = choice == 0;

        removeShortcuts();
        // If reg cannot start, run(List) only prints the error, and uninstalling continues.
        run(List.of("reg", "delete", KEY, "/f"));
        try {
            // This only starts a background command; the files go after this process has exited.
            deleteLater(root, all);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null,
                    "Не удалось удалить файлы: " + e + "\nУдалите папку вручную: " + root,
                    "SOLBELIA", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        JOptionPane.showMessageDialog(null,
                all ? "SOLBELIA удалён." : "Программа удалена. Игра и настройки остались в\n" + root,
                "SOLBELIA", JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
    }

    private static void removeShortcuts() {
        if (!Installer.isWindows()) {
            return;
        }
        try {
            // The script deletes MIRIN.lnk from the desktop and from the Start menu Programs
            // folder, each only if it exists.
            String vbs = "Set s = CreateObject(\"WScript.Shell\")\r\n"
                    + "Set f = CreateObject(\"Scripting.FileSystemObject\")\r\n"
                    + "For Each d In Array(s.SpecialFolders(\"Desktop\"), s.SpecialFolders(\"Programs\"))\r\n"
                    + "  p = d & \"\\MIRIN.lnk\"\r\n"
                    + "  If f.FileExists(p) Then f.DeleteFile p\r\n"
                    + "Next\r\n";
            Path script = Files.createTempFile("solbelia-uninstall", ".vbs");
            // скрипт пишется в UTF-16 LE с BOM.
            byte[] body = vbs.getBytes(StandardCharsets.UTF_16LE);
            // Two extra bytes hold the BOM FF FE, which tells wscript to read the file as UTF-16
            // LE.
            byte[] withBom = new byte[body.length + 2];
            withBom[0] = (byte) 0xFF;
            withBom[1] = (byte) 0xFE;
            System.arraycopy(body, 0, withBom, 2, body.length);
            Files.write(script, withBom);
            // //B runs without any UI. waitFor makes sure the script has finished before its file
            // is deleted.
            new ProcessBuilder("wscript.exe", "//B", "//NoLogo", script.toString()).start().waitFor();
            Files.deleteIfExists(script);
        } catch (Exception e) {
            System.err.println("Ярлыки не удалены: " + e);
        }
    }

    /** Удаляет папку после выхода программы; при {@code all == false} папки game и launcher не трогает (кроме launcher\core и launcher\app). */
    private static void deleteLater(Path root, boolean all) throws IOException {
        if (!Installer.isWindows()) {
            return;
        }
        // ping sends 4 echo requests one second apart, giving about three seconds for the JVM to
        // exit and release its files. Commands joined with & run in order, even if an earlier one
        // fails.
        StringBuilder cmd = new StringBuilder("ping -n 4 127.0.0.1 >nul");
        if (all) {
            cmd.append(" & rd /s /q \"").append(root).append('"');
        } else {
            List<String> keep = List.of("game", "launcher");
            List<String> names = new ArrayList<>();
            try (Stream<Path> s = Files.list(root)) {
                for (Path p : s.toList()) {
                    names.add(p.getFileName().toString());
                }
            }
            for (String n : names) {
                // Only the listed name is lowercased, so "Game" is kept too. Example: with game,
                // launcher, app and starter.exe, app is removed by rd, starter.exe by del, and
                // game and launcher stay.
                if (keep.contains(n.toLowerCase())) {
                    continue;
                }
                Path p = root.resolve(n);
                if (Files.isDirectory(p)) {
                    cmd.append(" & rd /s /q \"").append(p).append('"');
                } else {
                    cmd.append(" & del /f /q \"").append(p).append('"');
                }
            }
            // core and app inside the kept launcher folder are still removed. rd on a folder that
            // does not exist just fails, and the chain goes on.
            cmd.append(" & rd /s /q \"").append(root.resolve("launcher").resolve("core")).append('"');
            cmd.append(" & rd /s /q \"").append(root.resolve("launcher").resolve("app")).append('"');
        }
        // The temp folder is the working directory, so cmd.exe does not hold root as its current
        // folder, which would block rd. waitFor is not called, so the command keeps running after
        // run calls System.exit.
        new ProcessBuilder("cmd.exe", "/c", cmd.toString())
                .directory(Path.of(System.getProperty("java.io.tmpdir")).toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /**
     * The exit code is not checked, output is discarded, and a failure to start is only printed.
     */
    private static void run(List<String> cmd) {
        try {
            new ProcessBuilder(cmd)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor();
        } catch (Exception e) {
            System.err.println(String.join(" ", cmd) + ": " + e);
        }
    }
}
