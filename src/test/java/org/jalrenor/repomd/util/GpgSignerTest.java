package org.jalrenor.repomd.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.openpgp.PGPException;
import org.junit.jupiter.api.Test;

class GpgSignerTest {

    private static ByteArrayInputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signsAndVerifies() throws Exception {
        TestKeys keys = TestKeys.generate("secret");
        String signature = GpgSigner.signFile(keys.privateKey, "secret", text("Package: demo\n"));

        assertTrue(signature.startsWith("-----BEGIN PGP SIGNATURE-----"));
        assertTrue(GpgSigner.verifyFile(keys.publicKey, signature, text("Package: demo\n")));
        assertFalse(GpgSigner.verifyFile(keys.publicKey, signature, text("Package: demO\n")));
        assertThrows(PGPException.class, () -> GpgSigner.signFile(keys.privateKey, "wrong", text("x")));
    }
}
