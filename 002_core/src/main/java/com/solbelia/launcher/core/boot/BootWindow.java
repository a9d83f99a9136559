/*
 * Draws a borderless splash frame entirely by hand in one custom panel, switching between a
 * compact progress view and a taller message view that holds a text field and painted buttons.
 * Background callers push state through status, askAddress and fatal. The form-style calls hand
 * their setup to the Swing event thread and then block on a future that a button or the Enter key
 * completes. Painting reads the volatile fields and the button list, while one mouse listener
 * routes presses to buttons, drags the whole frame and updates hover.
 */
package com.solbelia.launcher.core.boot;

import com.solbelia.launcher.core.util.Log;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
 * Загрузочное окно ядра SOLBELIA без рамки: тёмный фон, плоские кнопки,
 * тонкая полоска прогресса.
 *
 * <p>Один и тот же фрейм играет все роли: статус загрузки → прогресс → ввод
 * адреса → фатальная ошибка. {@link #askAddress} блокирует вызывающий
 * поток до сабмита формы или нажатия «Выход».
 */
public final class BootWindow {

    // Палитра
    static final Color BG     = new Color(0x16, 0x16, 0x1A);
    static final Color PANEL  = new Color(0, 0, 0, 0x90);
    static final Color TEXT   = Color.WHITE;
    static final Color DIM    = new Color(0xA0, 0xA0, 0xA0);
    static final Color ACCENT = new Color(0x94, 0xE4, 0xD3);
    static final Color HOVER  = new Color(0xFF, 0xFF, 0xFF, 0x40);

    /**
     * Fixed content width and the two content heights; the form coordinates below (field at y 260,
     * buttons at y 306 with height 34) assume the 360 height.
     */
    private static final int W = 560, H_SMALL = 150, H_FORM = 360;

    private final JFrame frame;
    private final Canvas canvas;
    private final Font font;
    private final Font titleFont;
    /**
     * Volatile because status and progress are written from the loader thread and read by
     * paintComponent on the event thread.
     */
    private volatile String status = "Запуск...";
    /**
     * Values above 1 are clamped when drawn, so 1.0 and 1.5 both show a full bar.
     */
    private volatile double progress = -1; // -1 = бегущая полоска
    private volatile boolean formMode;
    private volatile String formMessage = "";
    private volatile String formError = "";
    /**
     * Created on the first askAddress and then reused; it stays a child of the canvas and is only
     * shown or hidden after that.
     */
    private JTextField addressField;
    /**
     * Replaced by each askAddress call; submit and the exit button complete whichever future is
     * current at click time.
     */
    private CompletableFuture<String> formResult;

    /**
     * Hit-tested by the mouse listener and painted only in form mode; it is cleared and refilled
     * on the event thread whenever the view changes.
     */
    private final List<Btn> buttons = new ArrayList<>();

    public BootWindow() {
        font = loadFont(16f);
        titleFont = font.deriveFont(32f);
        frame = new JFrame("SOLBELIA");
        // Логотип как значок окна
        try (InputStream in = BootWindow.class.getResourceAsStream("/installer/icon.png")) {
            if (in != null) frame.setIconImage(ImageIO.read(in));
        } catch (Exception ignored) {}
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        canvas = new Canvas();
        canvas.setLayout(null); // поле ввода позиционируем сами
        frame.setContentPane(canvas);
        // Size is set on the content pane rather than the frame, so pack gives the canvas exactly
        // W by the chosen height.
        frame.getContentPane().setPreferredSize(new Dimension(W, H_SMALL));
        frame.pack();
        frame.setLocationRelativeTo(null);

        MouseAdapter drag = new MouseAdapter() {
            Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                // The press point is kept in canvas coordinates so mouseDragged can move the frame
                // by the cursor's offset from it.
                start = e.getPoint();
                for (Btn b : buttons)
                    if (b.contains(e.getPoint())) {
                        b.action.run();
                        // A press that hits a button runs its action and clears start, so the same
                        // gesture cannot also drag the window.
                        start = null;
                        return;
                    }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null) return;
                Point p = frame.getLocation();
                // The frame moves with the cursor, so the grab point stays fixed relative to the
                // canvas: pressing at (100,50) and dragging to (110,55) shifts the frame by 10 and
                // 5 pixels.
                frame.setLocation(p.x + e.getX() - start.x, p.y + e.getY() - start.y);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                boolean any = false;
                for (Btn b : buttons) {
                    b.hover = b.contains(e.getPoint());
                    any |= b.hover;
                }
                // The hand cursor shows over any button; the repaint is needed because hover
                // changes how a button is drawn.
                canvas.setCursor(any ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
                canvas.repaint();
            }
        };
        canvas.addMouseListener(drag);
        canvas.addMouseMotionListener(drag);
    }

    /** Встроенный шрифт ядра (pixel-cyrillic); запасной — системный моно. */
    public static Font loadFont(float size) {
        try (InputStream in = BootWindow.class.getResourceAsStream("/fonts/PixCyrillic-AShortHikeEdition.ttf")) {
            if (in != null)
                return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
        } catch (Exception e) {
            Log.warn("Шрифт ядра не загрузился", e);
        }
        // Fallback when the resource is missing or unreadable; the size is truncated to int, so
        // 16.5 becomes 16.
        return new Font(Font.MONOSPACED, Font.PLAIN, (int) size);
    }

    public void show() {
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }

    public void close() {
        SwingUtilities.invokeLater(frame::dispose);
    }

    /** Состояние загрузки: progress 0..1, либо -1 для «бесконечной» полоски. */
    public void status(String text, double progress) {
        this.status = text;
        this.progress = progress;
        // repaint may be called from any thread; Swing coalesces the request and paints on the
        // event thread.
        canvas.repaint();
    }

    /**
     * Форма ввода адреса. Блокирует вызывающий поток до сабмита.
     * Возвращает введённый адрес либо null — выбран «Выход».
     */
    public String askAddress(String message, String error, String prefill) {
        // Must be called off the event thread: the setup below is queued with invokeLater, so
        // joining on the event thread would wait for work that cannot run.
        formResult = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            formMode = true;
            formMessage = message;
            formError = error == null ? "" : error;
            buttons.clear();
            if (addressField == null) {
                addressField = new JTextField();
                addressField.setFont(font);
                addressField.setForeground(TEXT);
                addressField.setBackground(new Color(0x0C, 0x0C, 0x0E));
                addressField.setCaretColor(TEXT);
                addressField.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(0x60, 0x60, 0x60)),
                        BorderFactory.createEmptyBorder(4, 8, 4, 8)));
                addressField.addActionListener(e -> submit());
                canvas.add(addressField);
            }
            addressField.setText(prefill == null ? "" : prefill);
            addressField.setBounds(24, 260, W - 48, 32);
            addressField.setVisible(true);
            buttons.add(new Btn("Подключиться", 24, 306, 250, 34, this::submit));
            // Completing with null is how the caller learns that the user chose exit.
            buttons.add(new Btn("Выход", 286, 306, 250, 34, () -> formResult.complete(null)));
            resize(H_FORM);
            frame.setVisible(true);
            addressField.requestFocusInWindow();
        });
        // Blocks until Connect, Enter in the field, or Exit completes the future.
        String r = formResult.join();
        // форма закрыта — вернуть компактный режим для загрузки
        SwingUtilities.invokeLater(() -> {
            formMode = false;
            buttons.clear();
            if (addressField != null) addressField.setVisible(false);
            resize(H_SMALL);
        });
        return r;
    }

    private void submit() {
        // Completing an already completed future has no effect, so a second submit keeps the first
        // text.
        if (formResult != null && addressField != null)
            formResult.complete(addressField.getText());
    }

    /** Фатальная ошибка: показать сообщение и кнопку «Закрыть». */
    public void fatal(String message) {
        // Does not exit the process; it only returns after Close is pressed, leaving shutdown to
        // the caller.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            formMode = true;
            formMessage = message;
            formError = "";
            buttons.clear();
            // With the field hidden, paintComponent also skips its label, leaving only the message
            // and the single button.
            if (addressField != null) addressField.setVisible(false);
            // x 155 centres the 250-wide button in the 560-wide frame.
            buttons.add(new Btn("Закрыть", 155, 306, 250, 34, () -> done.complete(null)));
            resize(H_FORM);
            frame.setVisible(true);
        });
        done.join();
    }

    private void resize(int h) {
        frame.getContentPane().setPreferredSize(new Dimension(W, h));
        frame.pack();
        canvas.repaint();
    }

    private final class Canvas extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            // Works on a copy so the hint and font changes do not leak into the graphics Swing
            // passes to child components such as the text field.
            Graphics2D g = (Graphics2D) graphics.create();
            // Antialiasing is off for text and shapes, which keeps the pixel font's edges hard.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            int w = getWidth(), h = getHeight();
            g.setColor(BG);
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0x40, 0x40, 0x48));
            g.drawRect(0, 0, w - 1, h - 1);

            g.setFont(titleFont);
            g.setColor(TEXT);
            g.drawString("SOLBELIA", 24, 48);

            if (!formMode) {
                g.setFont(font);
                g.setColor(DIM);
                g.drawString(status, 24, 86);
                // тонкая полоска прогресса
                int bx = 24, by = 104, bw = w - 48, bh = 12;
                g.setColor(PANEL);
                g.fillRect(bx, by, bw, bh);
                g.setColor(ACCENT);
                if (progress >= 0) {
                    // For example, progress 0.5 on the default 512-pixel track fills 256 pixels.
                    g.fillRect(bx, by, (int) (bw * Math.min(1.0, progress)), bh);
                } else {
                    // Indeterminate mode: a 120-pixel segment advances one pixel every 8 ms and
                    // wraps after bw+120 pixels, so on a 512-pixel track a sweep takes about 5
                    // seconds; at t=50 it covers x from 24 to 74.
                    int t = (int) ((System.currentTimeMillis() / 8) % (bw + 120));
                    int x0 = Math.max(bx, bx + t - 120), x1 = Math.min(bx + bw, bx + t);
                    if (x1 > x0) g.fillRect(x0, by, x1 - x0, bh);
                    // Scheduling another paint within 40 ms keeps the animation going, and only
                    // while progress stays negative.
                    repaint(40);
                }
            } else {
                g.setFont(font);
                int y = 84;
                g.setColor(TEXT);
                // Wrapped lines start at y 84 and step 20 pixels, above the error text at y 226
                // and the field label at y 252.
                for (String line : wrap(formMessage, g.getFontMetrics(), w - 48)) {
                    g.drawString(line, 24, y);
                    y += 20;
                }
                if (!formError.isEmpty()) {
                    g.setColor(new Color(0xFF, 0x80, 0x80));
                    g.drawString(formError, 24, 226);
                }
                // The label follows the field's visibility, so it appears in the address form but
                // not in the fatal view.
                if (addressField != null && addressField.isVisible()) {
                    g.setColor(DIM);
                    g.drawString("Адрес сервера (например 203.0.113.10:25611):", 24, 252);
                }
                for (Btn b : buttons) b.paint(g);
            }
            g.dispose();
        }
    }

    /** Перенос текста по словам под заданную ширину. */
    static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String probe = line.isEmpty() ? word : line + " " + word;
                // A word goes to a new line only when the current line is non-empty, so a single
                // word wider than width stays alone on its own over-wide line.
                if (fm.stringWidth(probe) > width && !line.isEmpty()) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(probe);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    /** Плоская кнопка: полупрозрачный фон, при наведении — подсветка и тонкая рамка. */
    private final class Btn {
        final String text;
        final int x, y, w, h;
        final Runnable action;
        boolean hover;

        Btn(String text, int x, int y, int w, int h, Runnable action) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        boolean contains(Point p) {
            // Half-open bounds: a 250-wide button at x 24 matches x from 24 to 273 inclusive.
            return p.x >= x && p.x < x + w && p.y >= y && p.y < y + h;
        }

        void paint(Graphics2D g) {
            g.setColor(PANEL);
            g.fillRect(x, y, w, h);
            if (hover) {
                g.setColor(HOVER);
                g.fillRect(x, y, w, h);
                g.setColor(TEXT);
                g.drawRect(x, y, w - 1, h - 1);
            }
            g.setFont(font);
            g.setColor(TEXT);
            FontMetrics fm = g.getFontMetrics();
            // Horizontally centred; the baseline y + (h + ascent - descent) / 2 puts the glyphs'
            // visible height in the middle of the button.
            g.drawString(text, x + (w - fm.stringWidth(text)) / 2,
                    y + (h + fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    /**
     * Package-private access to the painted panel for tests.
     */
    JComponent canvasForTests() {
        return canvas;
    }
}
