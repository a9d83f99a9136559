package com.solbelia.launcher.core.net;

import com.solbelia.launcher.core.util.Hashing;
import com.solbelia.launcher.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * Обёртка над java.net.http.HttpClient: маленькие запросы, потоковая загрузка
 * с хэш-верификацией, повторы, перебор зеркал и прогресс-коллбэк.
 */
public final class Http {

    public static final String USER_AGENT = "SolbeliaLauncher";

    /** Порог простоя данных: если байты не поступают дольше этого — загрузка считается зависшей. */
    public static final long STALL_MS = 25_000;

    /**
     * Хэндл отмены загрузки. Переданный в {@link #download(List, Path, String, String, long,
     * LongConsumer, Cancel)}, он позволяет извне прервать блокирующую загрузку: {@link #cancel()}
     * закрывает активный поток данных, и {@code download} выбрасывает {@link CancelledException}
     * вместо дальнейшего ожидания.
     */
    public static final class Cancel {
        /**
         * Written by the cancelling thread and read by the downloading thread.
         */
        private volatile boolean cancelled;
        /**
         * A concurrent set, because cancel() iterates it while downloadOnce adds and removes
         * streams.
         */
        private final Set<InputStream> open = ConcurrentHashMap.newKeySet();

        /** Требует остановки и немедленно будит залипшее ожидание данных. */
        public void cancel() {
            cancelled = true;
            // Closing the stream makes a blocked read() return or throw in the downloading thread.
            for (InputStream in : open) closeQuietly(in);
        }
        public boolean cancelled() { return cancelled; }
        void check() throws CancelledException { if (cancelled) throw new CancelledException(); }
    }

    /** Загрузка отменена через {@link Cancel} — это не сбой. */
    public static final class CancelledException extends IOException {
        public CancelledException() { super("загрузка перезапущена"); }
    }

    private static void closeQuietly(InputStream in) { try { in.close(); } catch (Exception ignored) {} }

    /** Ответ: код + тело. */
    public record Response(int status, byte[] body) {
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        /**
         * True for any status from 200 to 299.
         */
        public boolean ok() { return status / 100 == 2; }
    }

    /** Реестр активных потоков загрузки и момента последнего полученного байта — для сторожевого таймера. */
    private static final Map<InputStream, long[]> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Marks streams the watchdog closed, so the reader can tell a stall from a normal end or a
     * cancel.
     */
    private static final Set<InputStream> STALLED = ConcurrentHashMap.newKeySet();

    static {
        // Сторожевой таймер: если потоку за STALL_MS не пришёл ни один байт — считаем соединение
        // повисшим и закрываем его, чтобы блокирующий read() завершился.
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "download-watchdog");
            // Daemon thread, so the watchdog never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
        watchdog.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            ACTIVE.forEach((in, last) -> {
                if (now - last[0] > STALL_MS) {
                    // The stream is flagged before it is closed, so the reader sees the flag as
                    // soon as read() returns. Removing it from ACTIVE means each stream is closed
                    // only once.
                    STALLED.add(in);
                    ACTIVE.remove(in);
                    closeQuietly(in);
                }
            });
        }, 2, 2, TimeUnit.SECONDS);
    }

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Общий метод для случаев, когда нужны нестандартные заголовки. */
    public Response request(String method, String url, Map<String, String> headers,
                            byte[] body, Duration timeout) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
                .header("User-Agent", USER_AGENT).method(method,
                        body == null ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers != null) headers.forEach(b::header);
        try {
            // Unlike send(), a non-2xx status is returned to the caller instead of thrown.
            HttpResponse<byte[]> r = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Response(r.statusCode(), r.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that client.send cleared.
            Thread.currentThread().interrupt();
            throw new IOException("прервано", e);
        }
    }

    public String getString(String url, Duration timeout) throws IOException {
        HttpResponse<byte[]> r = send(url, timeout);
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    public byte[] getBytes(String url, Duration timeout) throws IOException {
        return send(url, timeout).body();
    }

    private HttpResponse<byte[]> send(String url, Duration timeout) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
                .header("User-Agent", USER_AGENT).GET().build();
        try {
            HttpResponse<byte[]> r = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // getString and getBytes never return the body of an error response.
            if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + " — " + url);
            return r;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("прервано", e);
        }
    }

    /**
     * Скачивает файл, перебирая зеркала {@code urls} по очереди, до трёх попыток на адрес.
     * Если {@code hash} задан, содержимое сверяется с ним, так что переключение между зеркалами
     * не подменяет содержимое.
     */
    public void download(List<String> urls, Path dest, String hash, String algorithm,
                         long size, LongConsumer progress) throws IOException {
        download(urls, dest, hash, algorithm, size, progress, null);
    }

    /** Как {@link #download(List, Path, String, String, long, LongConsumer)}, но прерываемая через {@code cancel}. */
    public void download(List<String> urls, Path dest, String hash, String algorithm,
                         long size, LongConsumer progress, Cancel cancel) throws IOException {
        IOException last = null;
        IOException first = null;
        for (String url : urls) {
            for (int attempt = 1; attempt <= 3; attempt++) {
                // Cancel is checked before every attempt, so no new request starts after cancel().
                if (cancel != null) cancel.check();
                try {
                    downloadOnce(url, dest, hash, algorithm, progress, cancel);
                    return;
                } catch (CancelledException e) {
                    throw e; // отмена — не повторяться, не переключаться на следующее зеркало
                } catch (IOException e) {
                    if (cancel != null) cancel.check(); // закрытый отменой поток выглядит как IOException — не повторяться
                    last = e;
                    if (first == null) first = e;
                    Log.warn("Скачивание не удалось (" + attempt + "/3): " + url + " — " + e.getMessage());
                    // Хэш не сошёлся — повтор с того же адреса не поможет, переходим к следующему зеркалу.
                    if (e instanceof HashMismatchException) break;
                }
            }
        }
        // Зеркала закончились: сохраняем причину первого зеркала и прикладываем ошибку последнего рядом.
        if (first != null && last != first) {
            if (!String.valueOf(first.getMessage()).equals(String.valueOf(last.getMessage()))) {
                throw new IOException(first.getMessage() + " (зеркало: " + last.getMessage() + ")", first);
            }
        }
        throw last != null
                ? last
                : new IOException("нет адресов для " + dest.getFileName());
    }

    /** Скачивание с одного адреса. */
    public void download(String url, Path dest, String hash, String algorithm,
                         long size, LongConsumer progress) throws IOException {
        download(List.of(url), dest, hash, algorithm, size, progress);
    }

    private void downloadOnce(String url, Path dest, String hash, String algorithm,
                              LongConsumer progress, Cancel cancel) throws IOException {
        // toAbsolutePath keeps getParent from returning null for a bare file name.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        // Data goes to a .part file and only replaces dest after a complete, hash-checked read.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".part");
        // This timeout covers only the wait for response headers; the body is guarded by the
        // watchdog.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(STALL_MS))
                .header("User-Agent", USER_AGENT).GET().build();
        HttpResponse<InputStream> r;
        try {
            r = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("прервано", e);
        }
        MessageDigest md = hash == null ? null : Hashing.digest(algorithm);
        long reported = 0;
        InputStream body = r.body();
        long[] last = { System.currentTimeMillis() };
        // Registered before the first read, so a server that never sends a byte is still caught.
        ACTIVE.put(body, last);
        if (cancel != null) {
            cancel.open.add(body);
            // Если отмена пришла до начала чтения — сразу закрываем, чтобы цикл ниже завершился,
            // а не ждал байтов до сработки сторожевого таймера.
            if (cancel.cancelled()) closeQuietly(body);
        }
        try (InputStream in = body) {
            // The status is checked inside the try, so the body is closed and deregistered in
            // finally.
            if (r.statusCode() / 100 != 2)
                throw new IOException("HTTP " + r.statusCode() + " — " + url);
            try (OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    last[0] = System.currentTimeMillis();
                    out.write(buf, 0, n);
                    if (md != null) md.update(buf, 0, n);
                    // reported counts bytes already given to progress so that exactly that amount
                    // can be rolled back.
                    if (progress != null) { progress.accept(n); reported += n; }
                }
            }
            // A stream closed by the watchdog can end like a normal end of data, so the flag
            // decides.
            if (STALLED.contains(body))
                throw new IOException("сервер перестал присылать данные");
            // Отмена закрывает поток, и цикл может увидеть обычный конец данных.
            // Различаем «отмена» и «файл дочитан» по флагу.
            if (cancel != null) cancel.check();
        } catch (IOException e) {
            if (progress != null && reported > 0) progress.accept(-reported);
            Files.deleteIfExists(tmp);
            // A cancel takes priority over any other error, so the caller's loop stops without
            // retrying.
            if (cancel != null && cancel.cancelled()) throw new CancelledException();
            if (STALLED.contains(body)) {
                throw new IOException("нет данных " + (STALL_MS / 1000) + " с — соединение зависло (" + url + ")", e);
            }
            throw e;
        } finally {
            // Deregistration happens on every path, so closed streams do not stay in the maps.
            ACTIVE.remove(body);
            STALLED.remove(body);
            if (cancel != null) cancel.open.remove(body);
        }
        if (md != null) {
            String got = HexFormat.of().formatHex(md.digest());
            // The comparison ignores case because HexFormat prints lowercase and the expected hash
            // may be uppercase.
            if (!got.equalsIgnoreCase(hash)) {
                Files.deleteIfExists(tmp);
                // Хэш не сошёлся: откатываем счётчик прогресса, байты не принимаются.
                if (progress != null) progress.accept(-reported);
                // Отдельный тип, чтобы отличать его от транспортных ошибок.
                throw new HashMismatchException("хэш не совпал для " + url
                        + ": ожидался " + hash + ", получен " + got);
            }
        }
        // The rename happens in the same directory; the old dest is overwritten only here.
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Хэш загруженного файла не совпал с ожидаемым.
     */
    public static final class HashMismatchException extends IOException {
        public HashMismatchException(String msg) { super(msg); }
    }
}
