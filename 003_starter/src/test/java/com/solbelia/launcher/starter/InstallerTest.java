/*
 * Runs the starter's installer and uninstaller in child Java processes and drives their Swing
 * windows through Ui by visible text. The tests prepare a source folder holding an executable
 * shell script, start the child with Ui.java using a separate user.home or solbelia.root, and
 * expect exit code 0. They then check the copied files and the launch request file, or check that
 * cancelling the uninstall keeps the root's contents.
 */
package com.solbelia.launcher.starter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.*;

class InstallerTest {

    @TempDir Path tmp;

    /**
     * Child process: the installer run through its three steps into TARGET, then «Готово».
     * Arguments: SOURCE TARGET [LAUNCH_FILE]. Exit code 98 when a step did not behave.
     */
    public static void main(String[] args) {
        try {
            // --launch-file is added only when a third argument is given, so the other install run
            // has no request file.
            List<String> a = new ArrayList<>(List.of("--install", "--source", args[0]));
            if (args.length > 2) a.addAll(List.of("--launch-file", args[2]));
            Starter.main(a.toArray(String[]::new));

            Component next = Ui.await("Далее");
            // «Далее» must stay disabled until the consent box is ticked.
            if (next.isEnabled()) throw new IllegalStateException("«Далее» before the consent");
            Ui.click(Ui.find("Я прочитал(а) и принимаю Пользовательское соглашение и Правила проекта"));
            Ui.waitFor("«Далее» enabled", next::isEnabled);
            Ui.click(next);

            Component install = Ui.await("Установить");
            JTextField path = (JTextField) Ui.find(JTextField.class);
            // Text is set on the event thread; a relative path must first be refused with the
            // full-path hint before the real target is entered.
            Ui.onEdt(() -> { path.setText("relative/SOLBELIA"); return null; });
            Ui.click(install);
            Ui.await("Укажите полный путь, например D:\\MIRIN");
            Ui.onEdt(() -> { path.setText(args[1]); return null; });
            Ui.click(install);

            Ui.click(Ui.await("Готово"));
            // The installer is expected to end the process with its own exit code during this
            // pause; reaching System.exit(98) makes the test fail.
            Thread.sleep(30_000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(98);
    }

    /** Child process: the uninstaller's dialog for the root, answered with «Отмена». */
    static final class Uninstall {
        public static void main(String[] args) throws Exception {
            // The clicker runs on its own daemon thread so it can answer the dialog that
            // Starter.main opens, and it does not keep the JVM alive.
            Thread.ofPlatform().daemon().start(() -> {
                try {
                    JButton cancel = (JButton) Ui.await("Отмена");
                    // The dialog message goes to stdout, which Ui.java captures into the output
                    // file that the test searches for the root path.
                    System.out.println(((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, cancel))
                            .getMessage());
                    Ui.onEdt(() -> { cancel.doClick(); return null; });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            Starter.main(new String[]{"--uninstall"});
            // Reaching this line means Starter.main returned instead of exiting with its own code.
            System.exit(98);
        }
    }

    @Test
    void installerCopiesAndLaunchesByRequestFileOrByStartingTheProgram() throws Exception {
        Path source = tmp.resolve("source");
        Path exe = source.resolve("bin/SOLBELIA");
        Files.createDirectories(exe.getParent());
        // The script creates "started" in its working directory, so finding it under the target
        // shows where the program was run.
        Files.writeString(exe, "#!/bin/sh\ntouch started\n");
        Files.setPosixFilePermissions(exe, PosixFilePermissions.fromString("rwxr-xr-x"));
        String cp = System.getProperty("java.class.path");
        // A separate user.home keeps the child process away from the real home folder.
        List<String> home = List.of("-Duser.home=" + tmp.resolve("home"));

        Path target = tmp.resolve("Games/SOLBELIA");
        Path request = tmp.resolve("launch.txt");
        assertEquals(0, Ui.java(tmp.resolve("install1.txt"), cp, home, InstallerTest.class.getName(),
                source.toString(), target.toString(), request.toString()));
        assertEquals(Files.readString(exe), Files.readString(target.resolve("bin/SOLBELIA")));
        // The request file holds the installed executable path, then a newline, then the install
        // folder, and the program itself is not started.
        assertEquals(target.resolve("bin/SOLBELIA") + "\n" + target, Files.readString(request));
        assertFalse(Files.exists(target.resolve("started")), "the request file hands the launch on");

        Path target2 = tmp.resolve("Other/SOLBELIA");
        assertEquals(0, Ui.java(tmp.resolve("install2.txt"), cp, home, InstallerTest.class.getName(),
                source.toString(), target2.toString()));
        // Without a request file the installer starts the program itself, which may happen after
        // the child exits, so this waits for it.
        Ui.waitFor("the installed program started", () -> Files.exists(target2.resolve("started")));
    }

    @Test
    void uninstallCancelLeavesEverything() throws Exception {
        Path root = tmp.resolve("root");
        Files.createDirectories(root.resolve("game"));
        Files.writeString(root.resolve("game/save.dat"), "save");
        Path out = tmp.resolve("uninstall.txt");
        assertEquals(0, Ui.java(out, System.getProperty("java.class.path"), List.of("-Dsolbelia.root=" + root),
                Uninstall.class.getName()));
        // The dialog text must name the root folder, and the save file must be left intact.
        assertTrue(Files.readString(out).contains(root.toString()), "the dialog names the folder");
        assertEquals("save", Files.readString(root.resolve("game/save.dat")));
    }
}
