package com.solbelia.launcher.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Хэши файлов для проверки загрузок. */
public final class Hashing {

    private Hashing() {}

    public static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("нет алгоритма " + algorithm, e);
        }
    }

    private static String hash(Path file, String algorithm) throws IOException {
        MessageDigest md = digest(algorithm);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** SHA-256 файла строчными шестнадцатеричными цифрами. */
    public static String sha256(Path file) throws IOException {
        return hash(file, "SHA-256");
    }

    /**
     * Совпадает ли файл с ожидаемым: размер сравнивается, если он не меньше 0,
     * хэш — без учёта регистра, если он задан. Нет файла — false.
     */
    public static boolean matches(Path file, String hash, String algorithm, long size) {
        try {
            if (!Files.isRegularFile(file)) return false;
            if (size >= 0 && Files.size(file) != size) return false;
            return hash == null || hash(file, algorithm).equalsIgnoreCase(hash);
        } catch (IOException e) {
            return false;
        }
    }
}
