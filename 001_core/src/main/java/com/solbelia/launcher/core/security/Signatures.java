package com.solbelia.launcher.core.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Подпись манифеста: Ed25519, ключи и подписи в Base64. */
public final class Signatures {

    private static final String ALGORITHM = "Ed25519";

    private Signatures() {}

    public static KeyPair generate() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    public static String sign(byte[] body, PrivateKey key) throws GeneralSecurityException {
        Signature s = Signature.getInstance(ALGORITHM);
        s.initSign(key);
        s.update(body);
        return encode(s.sign());
    }

    /** false для неверной или испорченной подписи. */
    public static boolean verify(byte[] body, String signature, PublicKey key) {
        if (signature == null || key == null) return false;
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(key);
            s.update(body);
            return s.verify(Base64.getDecoder().decode(signature.strip()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static PrivateKey readPrivateKey(Path file) throws IOException, GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.UTF_8).strip());
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static PublicKey publicKey(String base64) throws GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(base64.strip());
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(der));
    }

    /** Открытый ключ, вшитый в ядро (/solbelia-public.key). */
    public static PublicKey embeddedPublicKey() throws IOException, GeneralSecurityException {
        try (InputStream in = Signatures.class.getResourceAsStream("/solbelia-public.key")) {
            if (in == null) throw new IOException("в ядре нет открытого ключа /solbelia-public.key");
            return publicKey(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
