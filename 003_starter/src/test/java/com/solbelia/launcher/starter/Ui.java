/*
 * Test helper that walks every showing window's component tree on the event dispatch thread,
 * matches components by text or type, and clicks them with synthetic mouse events, polling until a
 * wanted one appears. It also starts separate JVMs from the current java.home with all output sent
 * to a file, optionally waiting for their exit code.
 */
package com.solbelia.launcher.starter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds and clicks the starter's own Swing components, and runs child JVMs. */
final class Ui {

    private Ui() {}

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds; the deadline is checked only after a false
        // result, so a condition that turns true late still succeeds.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> out = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Checked exceptions are wrapped so they can leave the Runnable; invokeAndWait
                // then wraps that again in InvocationTargetException.
                try { out.set(c.call()); } catch (Exception e) { throw new IllegalStateException(e); }
            });
        } catch (Exception e) {
            // Interruption and failures inside the callable both surface here as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return out.get();
    }

    /** The text of a Swing button or of one of the installer's painted components. */
    static String text(Component c) {
        if (c instanceof AbstractButton b) return b.getText();
        try {
            // Only the component's own class is searched, not superclasses; a missing field or a
            // non-String value yields null.
            Field f = c.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return (String) f.get(c);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static List<Component> components() {
        return onEdt(() -> {
            List<Component> out = new ArrayList<>();
            // Collection is depth-first with parents before children, so find returns the
            // outermost match of the first showing window.
            for (Window w : Window.getWindows()) if (w.isShowing()) collect(w, out);
            return out;
        });
    }

    private static void collect(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container k) for (Component child : k.getComponents()) collect(child, out);
    }

    static Component find(String text) {
        return components().stream().filter(c -> text.equals(text(c))).findFirst().orElse(null);
    }

    static Component find(Class<?> type) {
        return components().stream().filter(type::isInstance).findFirst().orElse(null);
    }

    static Component await(String text) throws InterruptedException {
        waitFor("«" + text + "»", () -> find(text) != null);
        // The search runs again after the wait, so a component that vanished meanwhile gives null.
        return find(text);
    }

    static void click(Component c) {
        onEdt(() -> {
            // Only a MOUSE_CLICKED event at (5,5) is sent, with no press or release before it.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Starts a JVM; its output goes to OUT. */
    static Process spawn(Path out, String classPath, List<String> props, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(props);
        cmd.addAll(List.of("-cp", classPath, main));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout, and the file is overwritten rather than appended.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** Runs a JVM and returns its exit code; its output goes to OUT. */
    static int java(Path out, String classPath, List<String> props, String main, String... args) throws Exception {
        Process p = spawn(out, classPath, props, main, args);
        // On timeout the process is killed and the error names the main class and properties.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("still running: " + main + " " + props);
        }
        return p.exitValue();
    }
}
