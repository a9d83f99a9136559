package com.solbelia.launcher.core.boot;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives a real boot window through its address field and its painted buttons. */
public final class BootUi {

    /** Points inside the form's buttons: «Подключиться», «Статус», «Выход»; «Закрыть» of the fatal window. */
    public static final int[] CONNECT = {100, 320}, STATUS = {280, 320}, EXIT = {450, 320}, CLOSE = {280, 320};

    private BootUi() {}

    public static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> out = new AtomicReference<>();
        if (SwingUtilities.isEventDispatchThread()) {
            try { return c.call(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                try { out.set(c.call()); } catch (Exception e) { throw new IllegalStateException(e); }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.get();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    static Object get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The boot window that the core opened in this process. */
    public static BootWindow find() {
        AtomicReference<BootWindow> found = new AtomicReference<>();
        waitFor("the boot window", () -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame j && j.isShowing() && "SOLBELIA".equals(j.getTitle())) {
                    found.set(onEdt(() -> (BootWindow) get(j.getContentPane(), "this$0")));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    public static String error(BootWindow w) { return onEdt(() -> (String) get(w, "formError")); }

    public static String message(BootWindow w) { return onEdt(() -> (String) get(w, "formMessage")); }

    public static JTextField field(BootWindow w) { return onEdt(() -> (JTextField) get(w, "addressField")); }

    /** Number of buttons shown in form or fatal mode, 0 while the status line is shown. */
    public static int buttons(BootWindow w) {
        return onEdt(() -> (Boolean) get(w, "formMode") ? ((List<?>) get(w, "buttons")).size() : 0);
    }

    public static void type(BootWindow w, String text) {
        onEdt(() -> { field(w).setText(text); return null; });
    }

    public static void press(BootWindow w, int[] at) {
        onEdt(() -> {
            JComponent c = w.canvasForTests();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    at[0], at[1], 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
}
