/*
 * Creates a signing key pair and writes both halves as encoded text files into the directory given
 * as the first argument, or "keys" by default. An existing private key file ends the run before
 * any key is generated, so a working pair is never replaced.
 */
package com.solbelia.launcher.core.tools;

import com.solbelia.launcher.core.security.Signatures;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

/** Одноразовая генерация ключей подписи репозитория (запускается отдельно). */
public final class GenerateKeys {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "keys");
        Path priv = dir.resolve("solbelia-private.key");
        Path pub = dir.resolve("solbelia-public.key");
        // Only the private key file is checked, so a public key file left alone in the directory
        // would be overwritten by the new one.
        if (Files.exists(priv)) {
            System.out.println("Ключи уже есть: " + priv.toAbsolutePath());
            return;
        }
        Files.createDirectories(dir);
        KeyPair kp = Signatures.generate();
        Files.writeString(priv, Signatures.encode(kp.getPrivate().getEncoded()), StandardCharsets.UTF_8);
        Files.writeString(pub, Signatures.encode(kp.getPublic().getEncoded()), StandardCharsets.UTF_8);
        System.out.println("Созданы ключи подписи в " + dir.toAbsolutePath());
        System.out.println("!!! Сделайте резервную копию " + priv.getFileName() + " и никому её не передавайте.");
    }
}
