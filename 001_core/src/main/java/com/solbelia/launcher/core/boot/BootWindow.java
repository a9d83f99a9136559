/*
 * Shows an undecorated Swing window that paints a stepped sky gradient, two swaying clouds, a
 * framed dark panel and the title, then either a status line with a progress bar or a form with
 * wrapped text and hand-painted buttons. Worker threads push progress through status(), while
 * askAddress and fatal block their caller on a CompletableFuture that a button or the Enter key
 * completes. Every Swing change is queued with invokeLater, so those two blocking methods must be
 * called off the event dispatch thread, because their join waits for work queued there. The
 * formMode flag chooses which half of paintComponent runs; askAddress turns it on and back off,
 * and fatal leaves it on.
 */
package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.util.Log;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Окно запуска в пиксельном стиле: тёмная панель на фоне вечернего неба,
 * шрифт PixCyrillic. Есть режим «ввод адреса» и окно фатальной ошибки.
 */
public final class BootWindow {

    /**
     * SKY_TOP and SKY_LOW are the two endpoints that paintComponent interpolates for the sky
     * bands.
     */
    static final Color SKY_TOP = new Color(0x1a1d36);   // вечернее небо
    static final Color SKY_LOW = new Color(0xc8744e);   // нижний закат
    static final Color BG = new Color(0xf3e6cc);        // светлый фон
    /**
     * The true flag makes the top byte of the int the alpha channel, so the panel is drawn
     * translucent over the sky.
     */
    static final Color PANEL = new Color(0xd81c1a26, true);
    static final Color FRAME = new Color(0x8a7458);
    static final Color TEXT = new Color(0xede3cf);
    static final Color DIM = new Color(0xa89c8c);
    static final Color ACCENT = new Color(0xc9a24a);    // golden edge
    static final Color GOLD_DARK = new Color(0x6e5520);
    static final Color RED = new Color(0x9e2b32);       // ruby red
    static final Color RED_LIGHT = new Color(0xc24a48);
    static final Color RED_DARK = new Color(0x5e161e);
    static final Color HOVER = new Color(0x3a3238);

    /**
     * Form coordinates are fixed to these sizes: buttons at y 306 with height 34 end at 340,
     * inside the panel, which ends at 10 + (360 - 26) = 344.
     */
    private static final int W = 560;
    private static final int H_SMALL = 150;
    private static final int H_FORM = 360;

    private final JFrame frame;
    private final Canvas canvas;
    private final java.awt.Font font;
    private final java.awt.Font titleFont;

    /**
     * Volatile because status() writes it from caller threads while paintComponent reads it on the
     * event thread.
     */
    private volatile String status = "Запуск...";
    /**
     * A negative value selects the sweeping indeterminate bar, and values above 1 are clipped to a
     * full bar.
     */
    private volatile double progress = -1;
    private volatile boolean formMode;
    private volatile String formMessage = "";
    private volatile String formError = "";
    /**
     * Created on the first askAddress call and reused by later forms; it is only touched on the
     * event thread.
     */
    private JTextField addressField;
    /**
     * The future of the form currently shown; submit and the Exit button complete it.
     */
    private CompletableFuture<String> formResult;
    /**
     * Read by the mouse listener and paint, and rebuilt by the invokeLater tasks, so it is only
     * used on the event thread.
     */
    private final List<Btn> buttons = new ArrayList<>();

    public BootWindow() {
        // Loaded first because titleFont is derived from it rather than read from the resource a
        // second time.
        font = loadFont(16f);
        titleFont = font.deriveFont(32f);

        frame = new JFrame("SOLBELIA");
        // A missing icon yields a null stream and the frame keeps the default icon; read errors
        // are ignored.
        try (InputStream in = BootWindow.class.getResourceAsStream("/installer/icon.png")) {
            if (in != null) frame.setIconImage(ImageIO.read(in));
        } catch (Exception ignored) { }
        // Without decorations there is no title bar, which is why the mouse adapter below
        // implements window dragging.
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        canvas = new Canvas();
        // A null layout lets askAddress place the text field with setBounds.
        canvas.setLayout(null);
        frame.setContentPane(canvas);
        // pack sizes the frame to the content pane's preferred size, and
        // setLocationRelativeTo(null) then centres it on the screen.
        frame.getContentPane().setPreferredSize(new Dimension(W, H_SMALL));
        frame.pack();
        frame.setLocationRelativeTo(null);

        // A single adapter is registered for both mouse and motion events, so the start point
        // saved on press is visible to drag.
        MouseAdapter drag = new MouseAdapter() {
            Point start;
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                start = e.getPoint();
                for (Btn b : buttons) {
                    // A press on a button runs its action and clears start, so the following drag
                    // events do not move the window; the first matching button wins.
                    if (b.contains(e.getPoint())) { b.action.run(); start = null; break; }
                }
            }
            @Override public void mouseDragged(java.awt.event.MouseEvent e) {
                if (start == null) return;
                Point p = frame.getLocation();
                // Event coordinates are relative to the canvas, which moves with the frame, so the
                // offset from the press point is the move delta: pressing at (100,20) and dragging
                // to (130,25) shifts the frame by (30,5).
                frame.setLocation(p.x + e.getX() - start.x, p.y + e.getY() - start.y);
            }
            @Override public void mouseMoved(java.awt.event.MouseEvent e) {
                boolean any = false;
                // Every button's hover flag is recomputed; if any is hovered the hand cursor is
                // shown, and the repaint updates the hover colours.
                for (Btn b : buttons) { b.hover = b.contains(e.getPoint()); any |= b.hover; }
                canvas.setCursor(any ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
                canvas.repaint();
            }
        };
        canvas.addMouseListener(drag);
        canvas.addMouseMotionListener(drag);
    }

    /** Шрифт ядра: PixCyrillic — кириллица и пиксельный вид. */
    public static java.awt.Font loadFont(float size) {
        // If the resource is missing or fails to parse, a monospaced font is returned with the
        // size truncated to an int, so 16f becomes 16.
        try (InputStream in = BootWindow.class.getResourceAsStream(
                "/fonts/PixCyrillic-AShortHikeEdition.ttf")) {
            if (in != null) return java.awt.Font.createFont(
                    java.awt.Font.TRUETYPE_FONT, in).deriveFont(size);
        } catch (Exception e) { Log.warn("Шрифт ядра не загрузился", e); }
        return new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, (int) size);
    }

    public void show() {
        // Both show and close queue their work on the event thread, so they can be called from any
        // thread.
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }

    public void close() {
        SwingUtilities.invokeLater(frame::dispose);
    }

    /**
     * Callable from any thread: the fields are volatile and Swing's repaint only queues a paint
     * request.
     */
    public void status(String text, double progress) {
        this.status = text;
        this.progress = progress;
        canvas.repaint();
    }

    /** Форма ввода адреса. */
    public String askAddress(String message, String error, String prefill) {
        // Passing no check gives the two-button form without «Статус».
        return askAddress(message, error, prefill, null);
    }

    /**
     * Форма ввода адреса. check — необязательная локальная проверка
     * (сервер/сайт/интернет) для кнопки «Статус»; null — кнопки нет.
     */
    public String askAddress(String message, String error, String prefill,
                             java.util.function.Supplier<ServerCheck.Result> check) {
        // The local copy lets the status callback complete this call's future even if a later
        // askAddress replaces formResult.
        formResult = new CompletableFuture<>();
        final CompletableFuture<String> result = formResult;
        SwingUtilities.invokeLater(() -> {
            formMode = true;
            formMessage = message;
            // A null error becomes empty so that paint's isEmpty test hides the error line.
            formError = error == null ? "" : error;
            // Buttons from a previous form or from fatal are discarded before the new set is
            // added.
            buttons.clear();
            if (addressField == null) {
                addressField = new JTextField();
                addressField.setFont(font);
                addressField.setForeground(TEXT);
                addressField.setBackground(new Color(0x141218));
                addressField.setCaretColor(RED);
                addressField.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(FRAME, 2),
                        BorderFactory.createEmptyBorder(4, 8, 4, 8)));
                addressField.addActionListener(e -> submit());
                canvas.add(addressField);
            }
            addressField.setText(prefill == null ? "" : prefill);
            // The width W - 48 = 512 spans x 24 to 536, the same margins the buttons use.
            addressField.setBounds(24, 260, W - 48, 32);
            addressField.setVisible(true);
            // Two buttons 250 wide span 24–274 and 286–536; with a check, three buttons 164 wide
            // span 24–188, 198–362 and 372–536, since W - 24 - bw = 372.
            if (check == null) {
                buttons.add(new Btn("Подключиться", 24, 306, 250, 34, this::submit));
                buttons.add(new Btn("Выход", 286, 306, 250, 34, () -> formResult.complete(null)));
            } else {
                int bw = 164;
                buttons.add(new Btn("Подключиться", 24, 306, bw, 34, this::submit));
                buttons.add(new Btn("Статус", 24 + bw + 10, 306, bw, 34, () -> {
                    // The flag stops repeated clicks from starting parallel checks until the
                    // result is applied on the event thread.
                    if (checking) return;
                    checking = true;
                    formError = "";
                    formMessage = "Проверяю сервер, сайт SOLBELIA и интернет...";
                    canvas.repaint();
                    // The check runs on a virtual thread so painting and input stay responsive;
                    // any exception becomes a NO_INTERNET result carrying its message.
                    Thread.ofVirtual().start(() -> {
                        ServerCheck.Result r;
                        try {
                            r = check.get();
                        } catch (Exception e) {
                            Log.warn("Проверка статуса", e);
                            r = new ServerCheck.Result(ServerCheck.Verdict.NO_INTERNET,
                                    "Проверка не удалась: " + e.getMessage());
                        }
                        ServerCheck.Result outcome = r;
                        SwingUtilities.invokeLater(() -> {
                            checking = false;
                            formMessage = outcome.text();
                            canvas.repaint();
                            // A retry verdict completes the form with an empty string, the same
                            // answer as submitting an empty field, which the label describes as
                            // trying again.
                            if (outcome.retry()) result.complete("");
                        });
                    });
                }));
                buttons.add(new Btn("Выход", W - 24 - bw, 306, bw, 34,
                        () -> formResult.complete(null)));
            }
            resize(H_FORM);
            frame.setVisible(true);
            addressField.requestFocusInWindow();
        });
        // Blocks until Enter or «Подключиться» gives the field text, «Выход» gives null, or a
        // retry verdict gives an empty string; status mode is restored afterwards without waiting
        // for it.
        String answer = formResult.join();
        SwingUtilities.invokeLater(() -> {
            formMode = false;
            buttons.clear();
            if (addressField != null) addressField.setVisible(false);
            resize(H_SMALL);
        });
        return answer;
    }

    /** Идёт фоновая диагностика из ввода адреса. */
    private volatile boolean checking;

    /**
     * Runs on the event thread and completes the future with the raw field text, which may be
     * empty; a later completion of an already-finished future has no effect.
     */
    private void submit() {
        if (formResult != null && addressField != null) {
            formResult.complete(addressField.getText());
        }
    }

    /** Фатальная ошибка: текст и «Закрыть». */
    public void fatal(String message) {
        // The single Close button at x 155 with width 250 is centred in the 560-wide window; the
        // method only returns after a click and does not exit the process.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            formMode = true;
            formMessage = message;
            formError = "";
            buttons.clear();
            if (addressField != null) addressField.setVisible(false);
            buttons.add(new Btn("Закрыть", 155, 306, 250, 34, () -> done.complete(null)));
            resize(H_FORM);
            frame.setVisible(true);
        });
        done.join();
    }

    /**
     * Only the height changes; pack resizes the frame without recomputing its location.
     */
    private void resize(int h) {
        frame.getContentPane().setPreferredSize(new Dimension(W, h));
        frame.pack();
        canvas.repaint();
    }

    private final class Canvas extends JPanel {
        @Override
        protected void paintComponent(Graphics g0) {
            // A copy of the graphics context is drawn on so that hint and colour changes do not
            // leak to other painting; it is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            // Antialiasing is turned off to keep the pixel-art edges sharp.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            int w = getWidth(), h = getHeight();

            // Вечернее небо: ступенчатый градиент от тёмно-синего к закатному.
            for (int y = 0; y < h; y += 4) {
                // k runs from 0 at the top to 1 at the last row, and Math.max avoids division by
                // zero when h is 1 or less; with h = 150, the band at y = 148 gets k ≈ 0.993.
                double k = y / (double) Math.max(1, h - 1);
                g.setColor(new Color(
                        (int) (SKY_TOP.getRed() + (SKY_LOW.getRed() - SKY_TOP.getRed()) * k),
                        (int) (SKY_TOP.getGreen() + (SKY_LOW.getGreen() - SKY_TOP.getGreen()) * k),
                        (int) (SKY_TOP.getBlue() + (SKY_LOW.getBlue() - SKY_TOP.getBlue()) * k)));
                g.fillRect(0, y, w, 4);
            }
            // Облака: два облака медленно покачиваются.
            double t = System.nanoTime() / 1e9;
            // Each puff is {dx, dy, radius}, and entries with radius 0 are skipped by the loop.
            int[][] puffs = {{0, 18, 16}, {22, 10, 20}, {48, 20, 14}, {0, 0, 0}};
            for (int c = 0; c < 2; c++) {
                // The sine term sways each cloud by up to 6 px, and the added c shifts the second
                // cloud's phase by one radian.
                int cx = (int) ((c == 0 ? w - 150 : w - 300) + Math.sin(t * 0.3 + c) * 6);
                int cy = c == 0 ? 14 : 44;
                for (int[] p : puffs) {
                    if (p[2] == 0) continue;
                    g.setColor(new Color(0x4c3a5c));
                    // A dark oval 2 px lower under a lighter oval 2 px higher and 4 px shorter
                    // gives each puff a shaded underside.
                    g.fillOval(cx + p[0], cy + p[1] + 2, p[2] * 2, p[2] * 2);
                    g.setColor(new Color(0x7e5272));
                    g.fillOval(cx + p[0], cy + p[1] - 2, p[2] * 2, p[2] * 2 - 4);
                }
            }
            // Холм у основания.
            g.setColor(new Color(0x2c3322));
            // A 10 px ground strip is drawn along the bottom, with a lighter 2 px top edge.
            g.fillRect(0, h - 10, w, 10);
            g.setColor(new Color(0x5c6034));
            g.fillRect(0, h - 10, w, 2);

            // Рамка со срезанными углами + тёмная панель внутри.
            int px = 12, py = 10, pw = w - 24, ph = h - 26;
            g.setColor(FRAME);
            // Two overlapping rectangles leave 2 px notches at the corners; at h = 150 the panel
            // spans y 10 to 134, above the ground strip at 140.
            g.fillRect(px + 2, py, pw - 4, ph);
            g.fillRect(px, py + 2, pw, ph - 4);
            g.setColor(PANEL);
            g.fillRect(px + 2, py + 2, pw - 4, ph - 4);
            // Блик сверху панели.
            g.setColor(new Color(255, 232, 200, 38));
            g.fillRect(px + 3, py + 2, pw - 6, 2);

            // Заголовок.
            g.setFont(titleFont);
            g.setColor(RED);
            g.fillRect(24, 22, 3, 28);
            g.fillRect(27, 22, 14, 10);
            g.setColor(ACCENT);
            g.fillRect(27, 26, 8, 2);
            g.setColor(TEXT);
            g.drawString("SOLBELIA", 50, 48);

            // In status mode the canvas repaints every 60 ms to keep the clouds moving, while in
            // form mode it repaints only on events or explicit calls.
            if (!formMode) repaint(60);

            if (!formMode) {
                // Статус и полоса прогресса.
                g.setFont(font);
                g.setColor(DIM);
                g.drawString(status, 24, 86);
                int bx = 24, by = 104, bw = w - 48, bh = 12;
                g.setColor(FRAME);
                g.fillRect(bx - 2, by - 2, bw + 4, bh + 4);
                g.setColor(new Color(0x141218));
                g.fillRect(bx, by, bw, bh);
                g.setColor(ACCENT);
                if (progress >= 0) {
                    // With progress 0.5 and bw 512, the filled part is 256 px wide.
                    g.fillRect(bx, by, (int) (bw * Math.min(1.0, progress)), bh);
                } else {
                    // A 120 px segment sweeps across and is clipped at both ends: tt = 50 fills 24
                    // to 74, and tt = 600 fills 504 to 536.
                    int tt = (int) ((System.currentTimeMillis() / 8) % (bw + 120));
                    int x0 = Math.max(bx, bx + tt - 120), x1 = Math.min(bx + bw, bx + tt);
                    if (x1 > x0) g.fillRect(x0, by, x1 - x0, bh);
                    repaint(40);
                }
                g.setColor(new Color(255, 232, 200, 50));
                g.fillRect(bx, by, bw, 2);
            } else {
                // Форма ввода / ошибки.
                g.setFont(font);
                int y = 84;
                g.setColor(TEXT);
                // Lines are wrapped to the panel width and drawn 20 px apart from baseline 84,
                // while the error and field label use fixed baselines 226 and 252.
                for (String line : wrap(formMessage, g.getFontMetrics(), w - 48)) {
                    g.drawString(line, 24, y); y += 20;
                }
                if (!formError.isEmpty()) {
                    g.setColor(new Color(0xe06a6a));
                    g.drawString(formError, 24, 226);
                }
                // The label is tied to the field's visibility, so fatal, which hides the field,
                // shows no label.
                if (addressField != null && addressField.isVisible()) {
                    g.setColor(DIM);
                    g.drawString("Адрес сервера (пусто — попробовать ещё раз):", 24, 252);
                }
                for (Btn b : buttons) b.paint(g);
            }
            g.dispose();
        }
    }

    /**
     * Splitting with limit -1 keeps empty paragraphs, including trailing ones, as empty lines.
     * Words are packed greedily, and a word wider than width stays unbroken on its own line. For
     * example, if "aa bb" fits but "aa bb cc" does not, the result is ["aa bb", "cc"].
     */
    static List<String> wrap(String text, java.awt.FontMetrics fm, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String probe = line.isEmpty() ? word : line + " " + word;
                if (fm.stringWidth(probe) > width && !line.isEmpty()) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else line = new StringBuilder(probe);
            }
            out.add(line.toString());
        }
        return out;
    }

    /**
     * Buttons are hand-painted rectangles, not Swing components, and are driven by the canvas
     * mouse listener.
     */
    private final class Btn {
        final String text;
        final int x, y, w, h;
        final Runnable action;
        boolean hover;

        Btn(String text, int x, int y, int w, int h, Runnable action) {
            this.text = text; this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }

        boolean contains(Point p) {
            // The bounds are half-open, so a button at x 24 with width 250 covers x 24 through
            // 273.
            return p.x >= x && p.x < x + w && p.y >= y && p.y < y + h;
        }

        void paint(Graphics2D g) {
            // Первая кнопка формы — основная (красная), остальные — угольные.
            boolean primary = buttons.indexOf(this) == 0 && buttons.size() > 1;
            Color light = hover ? GOLD_DARK : FRAME;
            g.setColor(light);
            // The two rectangles cut 1 px off each corner, matching the panel's notched frame.
            g.fillRect(x + 1, y, w - 2, h);
            g.fillRect(x, y + 1, w, h - 2);
            g.setColor(primary ? (hover ? RED_LIGHT : RED) : (hover ? HOVER : new Color(0x2a2630)));
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
            g.setColor(primary ? RED_LIGHT : new Color(0x4a4248));
            g.fillRect(x + 2, y + 2, w - 4, 2);
            if (primary) { g.setColor(RED_DARK); g.fillRect(x + 2, y + h - 5, w - 4, 3); }
            g.setFont(font);
            g.setColor(primary ? BG : TEXT);
            java.awt.FontMetrics fm = g.getFontMetrics();
            // The text is centred horizontally by its width, and the baseline is placed at (h +
            // ascent - descent) / 2 to centre it vertically.
            g.drawString(text, x + (w - fm.stringWidth(text)) / 2,
                    y + (h + fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    /**
     * Тестовая точка доступа: панель для проверки отрисовки без окна.
     */
    JComponent canvasForTests() {
        // Gives tests the painted canvas so rendering can be checked without showing the frame.
        return canvas;
    }
}
