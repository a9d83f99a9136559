/*
 * Runs a three-step install wizard in one undecorated Swing window: the user accepts bundled legal
 * texts, then picks and validates a destination folder, and the program copies its own files
 * there, creates Windows shortcuts and registers an uninstaller. run builds the wizard on the
 * event thread. Each page method wipes the shared root panel through clear and then places its own
 * components at fixed pixel positions. The target folder and the shortcut and launch flags live in
 * instance fields, so they survive moving back and forth between pages. Copying runs on a
 * background thread that reports progress through SwingUtilities.invokeLater.
 */
package com.solbelia.launcher.starter;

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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Установщик: согласие с документами проекта, выбор диска или папки,
 * копирование файлов и ярлыки.
 */
final class Installer {
    /**
     * Palette shared by the root panel and by the Label, Btn, Check and Bar components, which
     * paint themselves instead of using look-and-feel colors.
     */
    private static final Color BG = new Color(28, 26, 36);
    private static final Color PANEL = new Color(42, 38, 48);
    private static final Color TEXT = new Color(237, 227, 207);
    private static final Color DIM = new Color(168, 156, 140);
    private static final Color ACCENT = new Color(158, 43, 50);
    private static final Color HOVER = new Color(58, 50, 56);
    private static final Color ERROR = new Color(224, 106, 106);
    private static final Color FRAME = new Color(138, 116, 88);
    private static final Color GOLD = new Color(201, 162, 74);
    private static final Color RED_LIGHT = new Color(194, 74, 72);
    private static final Color RED_DARK = new Color(94, 22, 30);
    private static final Color SKY = new Color(74, 58, 94);
    /**
     * Fixed window size in pixels, and page layouts hard-code coordinates inside it; for example,
     * the 632-pixel content width is W minus two 24-pixel margins.
     */
    private static final int W = 680;
    private static final int H = 470;
    /**
     * Free-space threshold of 10 GiB, which is 10737418240 bytes; the 10L literal forces long
     * arithmetic, since the same product in int would overflow. Both check and defaultTarget use
     * it.
     */
    private static final long NEED_BYTES = 10L * 1024 * 1024 * 1024;

    /**
     * Folder the program files are copied from; run makes it absolute before it reaches the
     * constructor.
     */
    private final Path source;
    private final JFrame frame = new JFrame("Установка SOLBELIA");
    private final JPanel root;
    private final Font font;
    private final Font big;
    /**
     * Subtitle that the root panel's painter draws next to the title; clear sets it on each page
     * change.
     */
    private String step = "";
    /**
     * Optional file named by --launch-file; when it is set, donePage writes the launch details
     * into it instead of starting the program itself.
     */
    private Path launchRequest;
    /**
     * Destination folder, seeded by defaultTarget and replaced by the normalized absolute path
     * once the install button's check passes.
     */
    private Path target;
    private boolean desktopShortcut = true;
    private boolean menuShortcut = true;
    private boolean launchAfter = true;

    /**
     * Builds the window and root panel but shows nothing; run sets launchRequest, builds the first
     * page and then makes the frame visible.
     */
    private Installer(Path source) {
        // A missing or unreadable icon resource is ignored, and the window keeps the default icon.
        try (InputStream in = Installer.class.getResourceAsStream("/installer/icon.png")) {
            if (in != null) frame.setIconImage(ImageIO.read(in));
        } catch (Exception ignored) {
        }
        this.source = source;
        // The loaded font is derived to 16 and 32 points, because a font from Font.createFont
        // starts at size 1.
        Font base = loadFont();
        font = base.deriveFont(16f);
        big = base.deriveFont(32f);
        // Without native decorations there is no title bar, so the drag listener below is what
        // moves the window.
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Null layout: every page positions its components with setBounds, and nothing resizes
        // them.
        root = new JPanel(null) {
            // Paints the fixed backdrop on every repaint: a 64-pixel gradient sky, a dark strip
            // with a gold rule, a small flag mark, the title and the current step text.
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = pixelGraphics(graphics);
                g.setColor(BG);
                g.fillRect(0, 0, getWidth(), getHeight());
                // пиксельное небо
                for (int y = 0; y < 64; y += 4) {
                    // Draws sixteen 4-pixel bands from y=0 to y=60 with k = y/60; at y=30 the red
                    // channel is 26 + (200 - 26) * 0.5 = 113. The strip drawn next covers the band
                    // at y=60.
                    g.setColor(mix(new Color(26, 29, 54), new Color(200, 116, 78), y / 60.0));
                    g.fillRect(0, y, getWidth(), 4);
                }
                g.setColor(new Color(44, 51, 34));
                g.fillRect(0, 60, getWidth(), 4);
                g.setColor(GOLD);
                g.fillRect(0, 64, getWidth(), 2);
                g.setColor(FRAME);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g.setColor(ACCENT);
                g.fillRect(24, 20, 3, 28);
                g.fillRect(27, 20, 14, 10);
                g.setColor(GOLD);
                g.fillRect(27, 24, 8, 2);
                g.setFont(big);
                g.setColor(new Color(243, 230, 204));
                g.drawString("SOLBELIA", 50, 46);
                g.setFont(font);
                g.setColor(new Color(243, 230, 204, 220));
                // The step text starts 16 pixels after the right end of the title, measured with
                // the big font the title was drawn in.
                g.drawString(step, 50 + g.getFontMetrics(big).stringWidth("SOLBELIA") + 16, 46);
                // Disposes the copy made by pixelGraphics, not the Graphics that Swing passed in.
                g.dispose();
            }
        };
        root.setPreferredSize(new Dimension(W, H));
        frame.setContentPane(root);
        frame.pack();
        frame.setLocationRelativeTo(null);
        // Moves the window by the cursor's offset from the press point: new location = old
        // location + (current point - press point), with both points in panel coordinates.
        MouseAdapter drag = new MouseAdapter() {
            Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = frame.getLocation();
                frame.setLocation(p.x + e.getX() - start.x, p.y + e.getY() - start.y);
            }
        };
        root.addMouseListener(drag);
        root.addMouseMotionListener(drag);
        // Chosen at construction so the folder page opens with a suggestion already filled in.
        target = defaultTarget();
    }

    /** Разбирает --source и --launch-file и открывает первый шаг. */
    static void run(String[] args) {
        // Scans flag and value pairs. The loop stops one element before the end, so a flag given
        // last with no value is ignored, and a repeated flag keeps its last value.
        Path source = null;
        Path request = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--source")) source = Path.of(args[i + 1]);
            if (args[i].equals("--launch-file")) request = Path.of(args[i + 1]);
        }
        // Without --source, the installer copies from the folder it was started from.
        if (source == null) source = appRoot();
        Path src = source.toAbsolutePath();
        // Effectively final copies, so the lambda can capture them.
        Path req = request;
        // All window work happens on the event thread; launchRequest is set before the first page
        // is built, since donePage reads it at the end.
        SwingUtilities.invokeLater(() -> {
            Installer installer = new Installer(src);
            installer.launchRequest = req;
            installer.licensePage();
            installer.frame.setVisible(true);
        });
    }

    /** Корень установленной программы: откуда запущен этот стартер. */
    private static Path appRoot() {
        // jpackage launchers set this property to the launcher's own path; when it is absent, the
        // current directory is used.
        String app = System.getProperty("jpackage.app-path");
        if (app != null) {
            // Стартер в bin/ рядом с lib/ — корень на уровень выше.
            Path p = Path.of(app).toAbsolutePath().getParent();
            // For example, an app path X\bin\SOLBELIA with an X\lib folder gives the root X;
            // without lib, X\bin itself is returned.
            if (p.getFileName() != null && p.getFileName().toString().equals("bin")
                    && Files.isDirectory(p.getParent().resolve("lib"))) {
                return p.getParent();
            }
            return p;
        }
        return Path.of("").toAbsolutePath();
    }

    /**
     * Every page starts here. revalidate and repaint are needed because components are swapped
     * outside a layout pass, and the repaint also redraws the new step name.
     */
    private void clear(String stepName) {
        root.removeAll();
        step = stepName;
        root.revalidate();
        root.repaint();
    }

    // --- Шаг 1: соглашение на все документы проекта ---

    private void licensePage() {
        clear("Шаг 1 из 3 · Соглашение и правила");
        JTextArea text = new JTextArea(readLicense());
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(font);
        text.setForeground(TEXT);
        text.setBackground(PANEL);
        text.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setBorder(BorderFactory.createLineBorder(FRAME, 2));
        scroll.getVerticalScrollBar().setUI(new DarkScrollBar());
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        scroll.setBounds(24, 70, 632, 280);
        root.add(scroll);

        // Next stays disabled until the box is ticked. The Check passes its new value straight to
        // setEnabled, so unticking disables Next again. Coming back from step 2 rebuilds this page
        // with the box unticked.
        Btn next = new Btn("Далее", true, this::folderPage);
        next.setEnabled(false);
        Check accept = new Check("Я прочитал(а) и принимаю Пользовательское соглашение и Правила проекта",
                false, next::setEnabled);
        accept.setBounds(24, 360, 632, 30);
        root.add(accept);
        next.setBounds(456, 408, 200, 38);
        root.add(next);
        // Exits the whole JVM; nothing has been written to disk at this step.
        Btn cancel = new Btn("Отмена", false, () -> System.exit(0));
        cancel.setBounds(24, 408, 200, 38);
        root.add(cancel);
    }

    /** Читает документы проекта из jar и приводит их к удобочитаемому виду. */
    private static String readLicense() {
        // Joins up to three bundled documents in a fixed order. Missing resources are skipped, and
        // a read error drops the rest of that document.
        StringBuilder out = new StringBuilder();
        for (String doc : new String[]{"agreement", "rules", "privacy"}) {
            try (InputStream in = Installer.class
                    .getResourceAsStream("/installer/legal/" + doc + ".txt")) {
                if (in == null) continue;
                // A separator line goes only between documents, never before the first one found.
                if (out.length() > 0) out.append("\n\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n");
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Converts a small Markdown subset line by line: "# Title" becomes "TITLE", "## "
                // headings get a blank line before them, "### " markers are stripped, and "- item"
                // becomes an indented dash item. Other lines pass through unchanged.
                for (String line : body.replace("\r", "").split("\n")) {
                    // ссылки в Markdown убираем, оставляя текст ссылки
                    line = line.replaceAll("\\[([^\\]]+)\\]\\((https://[^)\\s]+)\\)", "$1");
                    if (line.startsWith("# ")) out.append(line.substring(2).toUpperCase()).append('\n');
                    else if (line.startsWith("## ")) out.append('\n').append(line.substring(3)).append('\n');
                    else if (line.startsWith("### ")) out.append(line.substring(4)).append('\n');
                    else if (line.startsWith("- ")) out.append("  — ").append(line.substring(2)).append('\n');
                    else out.append(line).append('\n');
                }
            } catch (IOException ignored) {
            }
        }
        // Empty output means that no document could be found or read, so a pointer to the site
        // replaces the text.
        if (out.length() == 0) {
            return "Документы не найдены — прочитать их можно на сайте проекта, в разделе «Документы».";
        }
        return out
                .append("\nКопии этих документов всегда лежат на сайте проекта, в разделе «Документы».\n")
                .append("Нажимая «Далее», вы принимаете Пользовательское соглашение и Правила проекта.")
                .toString();
    }

    // --- Шаг 2: куда ставить ---

    private void folderPage() {
        // The path box is refilled from target, so text typed here but never confirmed by a
        // successful install click is lost on Back.
        clear("Шаг 2 из 3 · Куда установить");
        Label hint = new Label("Выберите диск или папку. Понадобится около 10 ГБ: игра, сборка и Java.", DIM);
        hint.setBounds(24, 70, 632, 22);
        root.add(hint);

        JTextField path = new JTextField(target.toString());
        Label error = new Label("", ERROR);

        // Кнопки доступных дисков.
        List<File> drives = new ArrayList<>();
        // Roots that report zero total space, such as empty drives, get no button.
        for (File r : File.listRoots()) {
            if (r.getTotalSpace() > 0) drives.add(r);
        }
        int x = 24;
        int y = 102;
        for (File d : drives) {
            // A root "D:\" is shown as "D:" followed by its free space, for example "D:  120 ГБ
            // свободно".
            String name = d.getPath().replace("\\", "");
            String label = name + "  " + gb(d.getUsableSpace()) + " свободно";
            Btn b = new Btn(label, false, () -> {
                path.setText(d.toPath().resolve("SOLBELIA").toString());
                error.setText("");
            });
            // Buttons are at least 150 pixels wide, and they wrap to a new row 42 pixels lower
            // when they would pass x=656, the right margin.
            int bw = Math.max(150, frame.getFontMetrics(font).stringWidth(label) + 24);
            if (x + bw > 656) {
                x = 24;
                y += 42;
            }
            b.setBounds(x, y, bw, 34);
            root.add(b);
            x += bw + 8;
        }
        // The following controls sit below the last drive row, so their height depends on how many
        // rows the drives took.
        y += 52;
        Label pl = new Label("Папка установки:", TEXT);
        pl.setBounds(24, y, 300, 22);
        root.add(pl);
        y += 26;
        path.setFont(font);
        path.setForeground(TEXT);
        path.setBackground(PANEL);
        path.setCaretColor(TEXT);
        path.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(FRAME, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        path.setBounds(24, y, 502, 34);
        root.add(path);
        Btn browse = new Btn("Обзор...", false, () -> {
            JFileChooser ch = new JFileChooser(path.getText());
            ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            ch.setDialogTitle("Папка для SOLBELIA");
            if (ch.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                Path chosen = ch.getSelectedFile().toPath();
                // "SOLBELIA" is appended unless the chosen folder is already named that (any case). A
                // drive root has no file name, so it always gets the subfolder.
                if (chosen.getFileName() == null || !chosen.getFileName().toString().equalsIgnoreCase("SOLBELIA")) {
                    chosen = chosen.resolve("SOLBELIA");
                }
                path.setText(chosen.toString());
            }
        });
        browse.setBounds(536, y, 120, 34);
        root.add(browse);
        y += 46;

        // Shortcut choices go straight into the fields that shortcuts reads later, so they persist
        // across Back.
        Check desk = new Check("Ярлык на рабочем столе", desktopShortcut, v -> desktopShortcut = v);
        desk.setBounds(24, y, 632, 28);
        root.add(desk);
        y += 32;
        Check menu = new Check("Ярлык в меню «Пуск»", menuShortcut, v -> menuShortcut = v);
        menu.setBounds(24, y, 632, 28);
        root.add(menu);
        y += 36;
        error.setBounds(24, y, 632, 22);
        root.add(error);

        Btn back = new Btn("Назад", false, this::licensePage);
        back.setBounds(24, 408, 200, 38);
        root.add(back);
        Btn install = new Btn("Установить", true, () -> {
            // Validation runs on the event thread and may create the folder and write a test file
            // before the page changes.
            String problem = check(Path.of(path.getText().trim()));
            if (problem != null && !problem.startsWith("!")) {
                // Сообщения с «!» в начале — лишь предупреждения, остальные останавливают установку.
                error.setText(problem);
                return;
            }
            // Stored absolute and normalized; installPage and every step after it read this field,
            // not the text box.
            target = Path.of(path.getText().trim()).toAbsolutePath().normalize();
            installPage();
        });
        install.setBounds(456, 408, 200, 38);
        root.add(install);
    }

    /** Проверка папки: null — всё хорошо, текст — что не так. */
    private String check(Path p) {
        // Rejects blank and relative paths; D:\MIRIN passes, SOLBELIA alone does not.
        if (p.toString().isBlank() || !p.isAbsolute()) {
            return "Укажите полный путь, например D:\\MIRIN";
        }
        // Lowercased so the forbidden-folder test ignores case; for example, "D:\Program Files\X"
        // is refused.
        String s = p.toString().toLowerCase();
        if (s.contains("program files") || s.contains("\\windows\\")) {
            return "В эту папку нельзя: лаунчеру нужна папка, куда можно записывать без прав администратора";
        }
        try {
            // The target usually does not exist yet, so free space is read from its nearest
            // existing ancestor, such as D:\ for D:\Games\SOLBELIA when neither folder exists. A
            // null result means not even the root exists.
            Path probe = p;
            while (probe != null && !Files.exists(probe)) probe = probe.getParent();
            if (probe == null) return "Такого диска нет";
            long free = Files.getFileStore(probe).getUsableSpace();
            if (free < NEED_BYTES) {
                return "Мало места: свободно " + gb(free) + ", нужно около " + gb(NEED_BYTES);
            }
            // The folder is created during validation and stays even if a later step fails. The
            // write-and-delete probe confirms that files can be written there.
            Files.createDirectories(p);
            Path test = p.resolve(".solbelia-write-test");
            Files.writeString(test, "ok");
            Files.delete(test);
            return null;
        } catch (IOException e) {
            // Failures from creating, writing or deleting all end here, with the system's message
            // appended.
            return "Нет доступа к папке: " + e.getMessage();
        }
    }

    // --- Шаг 3: установка ---

    private void installPage() {
        clear("Шаг 3 из 3 · Установка");
        Label status = new Label("Подготовка...", DIM);
        status.setBounds(24, 120, 632, 22);
        root.add(status);
        Bar bar = new Bar();
        bar.setBounds(24, 150, 632, 12);
        root.add(bar);
        Label where = new Label("Папка: " + target, TEXT);
        where.setBounds(24, 84, 632, 22);
        root.add(where);

        // Copying, shortcuts and uninstaller registration run off the event thread so the window
        // keeps painting; every UI change from this thread goes through invokeLater.
        Thread t = new Thread(() -> {
            try {
                copyProgram(status, bar);
                SwingUtilities.invokeLater(() -> status.setText("Создаю ярлыки..."));
                shortcuts();
                // Registration happens only after copying and shortcuts, with the same executable
                // path the shortcuts point to.
                Uninstaller.register(target, installedExe());
                SwingUtilities.invokeLater(this::donePage);
            } catch (Exception e) {
                // Any failure, including one in Uninstaller.register, ends here. The page keeps
                // its progress bar and gains a Close button that exits with status 1.
                SwingUtilities.invokeLater(() -> {
                    status.setColor(ERROR);
                    status.setText("Ошибка: " + e.getMessage());
                    Btn close = new Btn("Закрыть", false, () -> System.exit(1));
                    close.setBounds(24, 408, 200, 38);
                    root.add(close);
                    root.repaint();
                });
            }
        }, "install");
        t.start();
    }

    private void copyProgram(Label status, Bar bar) throws IOException {
        // When the installer runs from the destination itself, copying would change nothing, and
        // the cleanup below would delete the very files being installed.
        if (source.normalize().equals(target.normalize())) return; // уже стоит на месте
        Files.createDirectories(target);
        // Чистим прошлые версии на том же месте (но не папку установки целиком).
        for (String old : List.of("app", "runtime", "lib", "bin")) {
            Path d = target.resolve(old);
            if (Files.isDirectory(d)) deleteTree(d);
        }
        // The file list and total size are gathered first, so progress can be shown as a
        // percentage of bytes.
        List<Path> files = new ArrayList<>();
        long total = 0;
        try (Stream<Path> s = Files.walk(source)) {
            // The cast to Iterable keeps this a plain loop, so the checked IOException from
            // Files.size propagates instead of needing handling inside a lambda.
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                files.add(p);
                total += Files.size(p);
            }
        }
        AtomicLong done = new AtomicLong();
        // Guards the division below when the source holds no bytes.
        long all = Math.max(1, total);
        for (Path p : files) {
            // Mirrors the relative layout, so source\app\x.jar lands at target\app\x.jar.
            Path dest = target.resolve(source.relativize(p).toString());
            Files.createDirectories(dest.getParent());
            Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            // The captured value d is this step's running total. For example, with 200 bytes in
            // all and 50 copied, the label shows 50 * 100 / 200 = 25% and the bar is a quarter
            // full.
            long d = done.addAndGet(Files.size(p));
            SwingUtilities.invokeLater(() -> {
                status.setText("Копирование файлов: " + (d * 100 / all) + "%");
                bar.set((double) d / all);
            });
        }
    }

    /** SOLBELIA.exe в корне установки, если он есть, иначе стартер из bin/. */
    private Path installedExe() {
        // Shortcuts, uninstaller registration and launching all use this method, so all three
        // point at the same file.
        Path exe = target.resolve("SOLBELIA.exe");
        if (Files.exists(exe)) return exe;
        return target.resolve("bin").resolve("SOLBELIA");
    }

    /** Ярлыки через VBScript и WScript.Shell. */
    private void shortcuts() {
        // Does nothing outside Windows or when neither shortcut is wanted.
        if (!isWindows() || (!desktopShortcut && !menuShortcut)) return;
        try {
            // Double quotes are removed because the paths are embedded in VBScript string
            // literals, where a quote would end the literal.
            String exe = installedExe().toString().replace("\"", "");
            String dir = target.toString().replace("\"", "");
            StringBuilder vbs = new StringBuilder("Set s = CreateObject(\"WScript.Shell\")\r\n");
            if (desktopShortcut) vbs.append(link("s.SpecialFolders(\"Desktop\")", exe, dir));
            if (menuShortcut) vbs.append(link("s.SpecialFolders(\"Programs\")", exe, dir));
            Path script = Files.createTempFile("solbelia-shortcut", ".vbs");
            // Скрипт пишем в UTF-16LE с BOM, чтобы не-ASCII символы в путях не исказились.
            byte[] body = vbs.toString().getBytes(StandardCharsets.UTF_16LE);
            byte[] withBom = new byte[body.length + 2];
            // 0xFF 0xFE is the little-endian UTF-16 byte order mark, which tells the script host
            // to read the file as Unicode.
            withBom[0] = (byte) 0xFF;
            withBom[1] = (byte) 0xFE;
            System.arraycopy(body, 0, withBom, 2, body.length);
            Files.write(script, withBom);
            // //B runs wscript in batch mode without interactive prompts, and //NoLogo hides the
            // banner. Waiting for the process keeps the script file present until the host has
            // finished with it.
            Process p = new ProcessBuilder("wscript.exe", "//B", "//NoLogo", script.toString()).start();
            p.waitFor();
            Files.deleteIfExists(script);
        } catch (Exception e) {
            // Ярлыки не критичны: установка продолжается.
            System.err.println("Ярлыки не созданы: " + e);
        }
    }

    /**
     * Returns VBScript lines that create one shortcut in the folder the expression yields,
     * pointing at exe with dir as the working folder; the & operator joins the folder path and the
     * file name.
     */
    private static String link(String folderExpr, String exe, String dir) {
        // Both shortcuts reuse the variable l and are saved as SOLBELIA.lnk in the given special
        // folder. ",0" takes the first icon from the executable.
        return "Set l = s.CreateShortcut(" + folderExpr + " & \"\\MIRIN.lnk\")\r\n"
                + "l.TargetPath = \"" + exe + "\"\r\n"
                + "l.WorkingDirectory = \"" + dir + "\"\r\n"
                + "l.IconLocation = \"" + exe + ",0\"\r\n"
                + "l.Description = \"Лаунчер сервера SOLBELIA\"\r\n"
                + "l.Save\r\n";
    }

    /**
     * Shown only after every install step has succeeded.
     */
    private void donePage() {
        clear("Готово");
        Label ok = new Label("SOLBELIA установлен в " + target, TEXT);
        ok.setBounds(24, 90, 632, 22);
        root.add(ok);
        Label hint = new Label("Игра и сборка скачаются при первом нажатии «Играть».", DIM);
        hint.setBounds(24, 118, 632, 22);
        root.add(hint);
        Check launch = new Check("Запустить SOLBELIA", launchAfter, v -> launchAfter = v);
        launch.setBounds(24, 160, 632, 28);
        root.add(launch);
        Btn finish = new Btn("Готово", true, () -> {
            if (launchAfter) {
                try {
                    // Если задан файл запроса, запуск передаётся через него; иначе стартуем сами.
                    if (launchRequest != null) {
                        // The request file gets two lines, the executable path and then the
                        // install folder, for whoever passed --launch-file to act on.
                        Files.writeString(launchRequest, installedExe() + "\n" + target,
                                StandardCharsets.UTF_8);
                    } else {
                        // The program is started in the install folder with its output discarded,
                        // so the child never waits on pipes that this process would have to drain.
                        new ProcessBuilder(installedExe().toString())
                                .directory(target.toFile())
                                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                                .redirectError(ProcessBuilder.Redirect.DISCARD)
                                .start();
                    }
                } catch (IOException e) {
                    System.err.println("Не удалось запустить: " + e);
                }
            }
            // Exits whether or not launching succeeded; a failure is only logged.
            System.exit(0);
        });
        finish.setBounds(456, 408, 200, 38);
        root.add(finish);
    }

    // --- системные мелочи ---

    static boolean isWindows() {
        // Matches the OS name without regard to case; for example, "Windows 10" gives true.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static Path defaultTarget() {
        // Suggests the first root not starting with C that has more than 10 GiB free, for example
        // D:\SOLBELIA. Otherwise, and on every other OS, it suggests a SOLBELIA folder in the
        // user's home.
        if (isWindows()) {
            // Первый подходящий диск, кроме системного C:.
            for (File r : File.listRoots()) {
                String n = r.getPath().toUpperCase();
                if (!n.startsWith("C") && r.getUsableSpace() > NEED_BYTES) {
                    return r.toPath().resolve("SOLBELIA");
                }
            }
            return Path.of(System.getProperty("user.home"), "SOLBELIA");
        }
        return Path.of(System.getProperty("user.home"), "SOLBELIA");
    }

    private static String gb(long bytes) {
        // Binary gigabytes rounded to a whole number; for example, 10737418240 bytes gives "10
        // ГБ".
        return String.format("%.0f ГБ", bytes / 1024.0 / 1024 / 1024);
    }

    private static void deleteTree(Path dir) throws IOException {
        // Files are deleted as they are visited, and each folder only after its contents, since a
        // folder must be empty to be deleted. The first failure stops the walk with an exception.
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                Files.delete(f);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // --- Элементы интерфейса ---

    private static Font loadFont() {
        try (InputStream in = Installer.class
                .getResourceAsStream("/fonts/PixCyrillic-AShortHikeEdition.ttf")) {
            // createFont gives a 1-point font, so callers derive the sizes they need. A missing or
            // broken font resource falls back to a 16-point monospaced font.
            if (in != null) return Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Exception ignored) {
        }
        return new Font(Font.MONOSPACED, Font.PLAIN, 16);
    }

    private static Graphics2D pixelGraphics(Graphics graphics) {
        // Works on a copy, so the hints do not leak into the Graphics that Swing passes on to
        // other components; every caller disposes it.
        Graphics2D g = (Graphics2D) graphics.create();
        // Antialiasing is turned off for both text and shapes, which keeps the pixel font and the
        // edges sharp.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        return g;
    }

    private static int baseline(FontMetrics fm, int h) {
        // Baseline that centers text vertically in height h; for example, h=38 with ascent 14 and
        // descent 4 gives (38 + 14 - 4) / 2 = 24.
        return (h + fm.getAscent() - fm.getDescent()) / 2;
    }

    private static Color mix(Color a, Color b, double k) {
        // k is clamped to 0..1, so 0 returns a and 1 returns b; channels in between are
        // interpolated linearly and truncated to int.
        k = Math.max(0, Math.min(1, k));
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * k),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * k));
    }

    /**
     * Text label painted with the pixel font in one color. It has no preferred size, so its bounds
     * must be set; the install thread updates it only through invokeLater.
     */
    private final class Label extends JComponent {
        private String text;
        private Color color;

        Label(String text, Color color) {
            this.text = text;
            this.color = color;
        }

        void setText(String t) {
            text = t;
            repaint();
        }

        void setColor(Color c) {
            color = c;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = pixelGraphics(graphics);
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, 0, baseline(g.getFontMetrics(), getHeight()));
            g.dispose();
        }
    }

    /**
     * Button drawn by hand, with primary buttons in red and others dark. A click runs the action
     * only while the button is enabled.
     */
    private final class Btn extends JComponent {
        private final String text;
        private final boolean primary;
        private final Runnable action;
        private boolean hover;

        Btn(String text, boolean primary, Runnable action) {
            this.text = text;
            this.primary = primary;
            this.action = action;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isEnabled()) action.run();
                }
            });
        }

        /**
         * Repaints because the button's look depends on isEnabled.
         */
        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = pixelGraphics(graphics);
            int w = getWidth();
            int h = getHeight();
            boolean on = isEnabled();
            g.setColor(on && hover ? GOLD : (on ? FRAME : new Color(74, 66, 72)));
            // Two overlapping rectangles leave the four corner pixels unpainted, which gives the
            // outline clipped pixel corners; the body is then drawn 2 pixels inside.
            g.fillRect(1, 0, w - 2, h);
            g.fillRect(0, 1, w, h - 2);
            Color body = !on ? new Color(36, 34, 40)
                    : primary ? (hover ? RED_LIGHT : ACCENT) : (hover ? HOVER : PANEL);
            g.setColor(body);
            g.fillRect(2, 2, w - 4, h - 4);
            // Draws a 2-pixel highlight along the top; enabled primary buttons also get a 3-pixel
            // dark band near the bottom.
            g.setColor(primary && on ? RED_LIGHT : new Color(74, 66, 72));
            g.fillRect(2, 2, w - 4, 2);
            if (primary && on) {
                g.setColor(RED_DARK);
                g.fillRect(2, h - 5, w - 4, 3);
            }
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(!on ? new Color(106, 98, 102)
                    : (primary ? new Color(243, 230, 204) : TEXT));
            // Text is centered horizontally by its measured width and vertically by baseline.
            g.drawString(text, (w - fm.stringWidth(text)) / 2, baseline(fm, h));
            g.dispose();
        }
    }

    /**
     * Checkbox with a label; each click flips value, repaints, and then reports the new value to
     * onChange.
     */
    private final class Check extends JComponent {
        private final String text;
        private boolean value;
        private final Consumer<Boolean> onChange;
        private boolean hover;

        Check(String text, boolean value, Consumer<Boolean> onChange) {
            this.text = text;
            this.value = value;
            this.onChange = onChange;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    Check.this.value = !Check.this.value;
                    repaint();
                    onChange.accept(Check.this.value);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = pixelGraphics(graphics);
            // An 18-pixel box centered vertically; a ticked box gets a 10-pixel filled square
            // inset by 4 pixels.
            int s = 18;
            int y = (getHeight() - s) / 2;
            g.setColor(PANEL);
            g.fillRect(0, y, s, s);
            g.setColor(hover ? GOLD : FRAME);
            g.drawRect(0, y, s - 1, s - 1);
            if (value) {
                g.setColor(new Color(94, 154, 134));
                g.fillRect(4, y + 4, s - 8, s - 8);
            }
            g.setFont(font);
            g.setColor(TEXT);
            g.drawString(text, s + 10, baseline(g.getFontMetrics(), getHeight()));
            g.dispose();
        }
    }

    /** Полоса прогресса. */
    private static final class Bar extends JComponent {
        /**
         * Fraction done, from 0 to 1; values above 1 are drawn as a full bar.
         */
        private double v;

        void set(double v) {
            this.v = v;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = pixelGraphics(graphics);
            g.setColor(PANEL);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(GOLD);
            // For example, a width of 632 with v=0.25 fills 158 pixels.
            g.fillRect(0, 0, (int) (getWidth() * Math.min(1, v)), getHeight());
            g.dispose();
        }
    }

    /** Тёмная прокрутка без системных кнопок со стрелками. */
    private static final class DarkScrollBar extends BasicScrollBarUI {
        /**
         * Uses the palette colors for the thumb and the track.
         */
        @Override
        protected void configureScrollBarColors() {
            thumbColor = FRAME;
            trackColor = new Color(34, 32, 40);
        }

        /**
         * Zero-sized buttons remove the arrow buttons, so the track fills the whole bar.
         */
        @Override
        protected JButton createDecreaseButton(int orientation) {
            return zero();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return zero();
        }

        private static JButton zero() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            return b;
        }
    }
}
