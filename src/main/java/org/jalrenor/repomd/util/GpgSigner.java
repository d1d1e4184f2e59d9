/*
 * Signs and verifies streamed content with OpenPGP keys that are passed in as armored or binary
 * strings, using Bouncy Castle's lightweight operators. The static block registers the Bouncy
 * Castle provider once for the JVM. signFile and verifyPrivateKey both load their key through
 * findPrivateGPGKey. verifyFile unpacks a detached signature, picks the public key whose ID it
 * names, and hashes the content against it. Both signFile and verifyFile close the caller's
 * content stream on every path and rethrow any failure as a PGPException carrying a hint about
 * mismatched inputs.
 */
package org.jalrenor.repomd.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.iostreams.streams.in.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for signing and verifying artifact signature using gpg.
 *
 */
public class GpgSigner {

    private static final Logger log = LoggerFactory.getLogger(GpgSigner.class);
    private static final String BC = "BC";

    static {
        // The provider is added only when none is registered under this name, so a provider
        // already installed elsewhere is left as it is.
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

    }

    /**
     * Signing a file with a private key
     *
     * @param privateKey The private key to use to sign the file
     * @param password   The passphrase for the above private key
     * @param content    The file that shall be signed
     * @return The signature
     * @throws Exception In case of any exception during the signing process
     */
    public static String signFile(String privateKey, String password, InputStream content) throws Exception {
        try {
            // Only the first secret key of the first key ring is used, so a multi-key input always
            // signs with that key.
            PGPSecretKey pgpSecretKey = findPrivateGPGKey(privateKey);
            PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                .build(password.toCharArray());
            // A wrong passphrase makes this step throw, and the catch below turns that into the
            // PGPException about a key and passphrase mismatch.
            PGPPrivateKey pgpPrivateKey = pgpSecretKey.extractPrivateKey(decryptor);
            // The signature algorithm follows the key's own public-key algorithm, while the digest
            // is fixed at SHA-256.
            int algorithm = pgpSecretKey.getPublicKey().getAlgorithm();
            PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(algorithm, HashAlgorithmTags.SHA256));
            // A BINARY_DOCUMENT signature hashes the bytes exactly as read, with no line-ending
            // canonicalization.
            signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);
            byte[] buf = new byte[4096];
            int n;
            // The loop reads until the stream reports end of stream (-1). A read that returns 0
            // bytes adds nothing to the hash.
            while ((n = content.read(buf)) >= 0) {
                signatureGenerator.update(buf, 0, n);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ArmoredOutputStream armoredOutput = new ArmoredOutputStream(out);
            armoredOutput.endClearText();
            PGPSignature signature = signatureGenerator.generate();
            // The signature packet is written through the armor layer, so the result is an
            // ASCII-armored detached signature block rather than raw packet bytes.
            BCPGOutputStream bcpgOutputStream = new BCPGOutputStream(armoredOutput);
            signature.encode(bcpgOutputStream);
            // Closing the armored stream writes the armor trailer, which is why the bytes are
            // taken from out only after this step.
            armoredOutput.close();
            bcpgOutputStream.close();
            out.close();
            // Armored output is plain ASCII, so decoding it as UTF-8 returns the same characters.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new PGPException("Fail to sign file, please verify that there is match between the private key and the passphrase.", e);
        } finally {
            // The content stream is closed even on success, so callers must not reuse it after
            // signing.
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * Verifying a file signature with public key
     *
     * @param stringPublicKey The public key to use to verify the file
     * @param signature       The signature to use for the verification
     * @param content         The file to be verified
     * @return True iff the signature is verified
     * @throws Exception In case of any exception during the verifying process process
     */
    public static boolean verifyFile(String stringPublicKey, String signature, InputStream content)
        throws Exception {
        try {
            InputStream keyInputStream = new StringInputStream(stringPublicKey);
            // getDecoderStream accepts either an armored or a binary signature, so both forms can
            // be passed as the string.
            InputStream sigInputStream = PGPUtil.getDecoderStream(new StringInputStream(signature));
            KeyFingerPrintCalculator keyFingerPrintCalculator = new BcKeyFingerprintCalculator();
            PGPObjectFactory pgpObjFactory = new PGPObjectFactory(sigInputStream, keyFingerPrintCalculator);
            Object obj = pgpObjFactory.nextObject();

            PGPSignatureList pgpSigList;
            // Some signers wrap the signature list in a compressed packet. This branch unpacks it
            // and reads the list from inside.
            if (obj instanceof PGPCompressedData) {
                PGPCompressedData compressedData = (PGPCompressedData) obj;
                pgpObjFactory = new PGPObjectFactory(compressedData.getDataStream(), keyFingerPrintCalculator);
                pgpSigList = (PGPSignatureList) pgpObjFactory.nextObject();
            } else {
                // Any other first packet type fails this cast, and the catch reports that failure
                // as a verification error.
                pgpSigList = (PGPSignatureList) obj;
            }

            PGPPublicKeyRingCollection pgpPubRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(
                keyInputStream), keyFingerPrintCalculator);
            InputStream inputStream = new BufferedInputStream(content);
            // Only the first signature in the list is checked, and any later ones are ignored.
            PGPSignature sig = pgpSigList.get(0);
            // The verifying key is chosen by the key ID recorded in the signature, so the public
            // key string must contain that exact key.
            PGPPublicKey pubKey = pgpPubRingCollection.getPublicKey(sig.getKeyID());
            PGPContentVerifierBuilderProvider pgpContentVerifierBuilderProvider =
                new BcPGPContentVerifierBuilderProvider();
            sig.init(pgpContentVerifierBuilderProvider, pubKey);
            byte[] buf = new byte[4096];
            int n;
            while ((n = content.read(buf)) >= 0) {
                sig.update(buf, 0, n);
            }
            inputStream.close();
            keyInputStream.close();
            sigInputStream.close();
            // A signature that does not match the content returns false rather than throwing.
            // Exceptions come only from unreadable keys, signatures or streams.
            return sig.verify();
        } catch (Exception e) {
            throw new PGPException(
                "Fail to verify file, please verify that there is match between the public key, signature and the file.",
                e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * Verify private key can be loaded.
     *
     * @param privateKey The private key to verify.
     * @return true iff verified
     */
    public static boolean verifyPrivateKey(String privateKey) throws Exception {
        // The check only parses the key material. The passphrase is not tested, so a true result
        // does not promise that signFile will succeed.
        try {
            findPrivateGPGKey(privateKey);
            return true;
        } catch (Exception e) {
            log.info("Fail to verify private pgp", e);
            return false;
        }
    }

    /**
     * Verify public key can be loaded.
     *
     * @param publicKey The public key to verify.
     * @return true iff verified
     */
    public static boolean verifyPublicKey(String publicKey) throws Exception {
        try {
            InputStream keyInputStream = new StringInputStream(publicKey);
            KeyFingerPrintCalculator keyFingerPrintCalculator = new BcKeyFingerprintCalculator();
            PGPPublicKeyRingCollection pgpPublicKeyRingCollection =
                new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(
                    keyInputStream), keyFingerPrintCalculator);
            // The result is true only when at least one public key ring was parsed from the
            // string.
            return pgpPublicKeyRingCollection.getKeyRings().hasNext();
        } catch (Exception e) {
            log.info("Fail to verify public pgp: {}", publicKey, e);
            return false;
        }
    }

    /**
     * Parses every secret key ring in the string, armored or binary, and returns the master secret
     * key of the first ring, still encrypted.
     */
    private static PGPSecretKey findPrivateGPGKey(String privateKey) throws IOException, PGPException,
        NoSuchProviderException {
        InputStream decoderStream = PGPUtil.getDecoderStream(new StringInputStream(privateKey));
        KeyFingerPrintCalculator keyFingerPrintCalculator = new BcKeyFingerprintCalculator();
        PGPSecretKeyRingCollection secretKeyRings = new PGPSecretKeyRingCollection(decoderStream,
            keyFingerPrintCalculator);
        Iterator privateKeys = secretKeyRings.getKeyRings();
        if (privateKeys.hasNext()) {
            return ((PGPSecretKeyRing) privateKeys.next()).getSecretKey();
        }
        // Input that parses but holds no key rings ends here, and verifyPrivateKey reports it as
        // false.
        throw new PGPException("No private key found!");
    }
}
