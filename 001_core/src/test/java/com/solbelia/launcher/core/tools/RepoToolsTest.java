/*
 * Checks the offline repository tools working together: GenerateKeys writes a key pair once,
 * RepoBuilder writes and signs manifest.json for a repository tree, and Signatures verifies the
 * result. The first test parses the manifest and checks how the top-level folders are sorted into
 * the core entry, launcher files and game entries. The other tests check the cases where
 * verification must fail, and that a repository without a core jar produces no manifest.
 */
package com.solbelia.launcher.core.tools;

import com.solbelia.launcher.core.Local;
import com.solbelia.launcher.core.security.Signatures;
import com.solbelia.launcher.core.util.Hashing;
import com.solbelia.launcher.core.util.Json;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RepoToolsTest {

    @TempDir Path tmp;

    /**
     * The public key file holds Base64 text of an X.509 DER Ed25519 key; strip drops the trailing
     * whitespace before decoding.
     */
    static PublicKey publicKey(Path file) throws Exception {
        byte[] der = Base64.getDecoder().decode(Files.readString(file).strip());
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
    }

    @Test
    void generatedKeysSignTheManifestThatRepoBuilderWrites() throws Exception {
        Path keys = tmp.resolve("keys");
        GenerateKeys.main(new String[]{keys.toString()});
        String priv = Files.readString(keys.resolve("solbelia-private.key"));
        String pub = Files.readString(keys.resolve("solbelia-public.key"));
        // Running a second time on the same folder must leave both key files byte-for-byte
        // unchanged.
        GenerateKeys.main(new String[]{keys.toString()});
        assertEquals(priv, Files.readString(keys.resolve("solbelia-private.key")), "pair is never overwritten");
        assertEquals(pub, Files.readString(keys.resolve("solbelia-public.key")));

        Path repo = tmp.resolve("repo");
        Local.write(repo.resolve("core/core.jar"), "core");
        Local.write(repo.resolve("launcher/app/ui.jar"), "ui");
        Local.write(repo.resolve("game/mods/a.jar"), "a");
        Local.write(repo.resolve("game-once/options.txt"), "o");
        // The optional third argument becomes the version prefix, which the manifest extends with
        // "+" and more text.
        RepoBuilder.main(new String[]{repo.toString(), keys.resolve("solbelia-private.key").toString(), "2.0"});

        byte[] body = Files.readAllBytes(repo.resolve("manifest.json"));
        String sig = Files.readString(repo.resolve("manifest.json.sig"));
        assertTrue(Signatures.verify(body, sig, publicKey(keys.resolve("solbelia-public.key"))));

        Map<String, Object> m = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        assertTrue(Json.str(m, "version", "").startsWith("2.0+"));
        assertEquals("com.solbelia.launcher.app.SolbeliaApp", Json.str(m, "appMain", null));
        Map<String, Object> core = Json.obj(m, "core");
        assertEquals("core/core.jar", Json.str(core, "path", null));
        assertEquals(Hashing.sha256(repo.resolve("core/core.jar")), Json.str(core, "sha256", null));
        // 4 is the byte length of the text "core".
        assertEquals(4, Json.num(core, "size", -1));
        // core/ is described only in the core entry, and game folders go under game, so files
        // lists just launcher/ contents.
        assertEquals(List.of("launcher/app/ui.jar"),
                Json.arr(m, "files").stream().map(f -> Json.str(Json.obj(f), "path", null)).toList());
        List<Object> game = Json.arr(m, "game");
        // The target drops the first folder, so game/mods/a.jar becomes mods/a.jar; game/ entries
        // get the mode always and game-once/ entries get the mode once.
        assertEquals(List.of("game/mods/a.jar|mods/a.jar|always", "game-once/options.txt|options.txt|once"),
                game.stream().map(Json::obj).map(g -> Json.str(g, "path", null) + "|"
                        + Json.str(g, "target", null) + "|" + Json.str(g, "mode", null)).toList());
    }

    @Test
    void signatureFailsForChangedByteOtherKeyOrGarbage() throws Exception {
        KeyPair a = Signatures.generate();
        KeyPair b = Signatures.generate();
        byte[] body = "{\"version\": \"1\"}".getBytes(StandardCharsets.UTF_8);
        String sig = Signatures.sign(body, a.getPrivate());
        // Padding around the signature text, such as a trailing newline in a .sig file, must still
        // verify.
        assertTrue(Signatures.verify(body, "  " + sig + "\n", a.getPublic()));
        byte[] changed = body.clone();
        // Changing one bit of byte 3 must break the signature.
        changed[3] ^= 1;
        assertFalse(Signatures.verify(changed, sig, a.getPublic()));
        assertFalse(Signatures.verify(body, sig, b.getPublic()));
        // A malformed signature returns false rather than throwing.
        assertFalse(Signatures.verify(body, "not base64!", a.getPublic()));
    }

    @Test
    void repoWithoutCoreIsAnError() throws Exception {
        Path keys = tmp.resolve("keys");
        GenerateKeys.main(new String[]{keys.toString()});
        Local.write(tmp.resolve("repo/launcher/a.txt"), "a");
        // Without core/core.jar the builder throws, and the next line shows that it wrote no
        // manifest.
        assertThrows(IllegalStateException.class, () -> RepoBuilder.main(
                new String[]{tmp.resolve("repo").toString(), keys.resolve("solbelia-private.key").toString()}));
        assertFalse(Files.exists(tmp.resolve("repo/manifest.json")));
    }
}
