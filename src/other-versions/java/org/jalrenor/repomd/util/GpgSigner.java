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
import org.iostreams.streams.in.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for PGP (GPG) signing and verification.
 */
public class GpgSigner {

    private static final Logger log = LoggerFactory.getLogger(GpgSigner.class);
    private static final String BC = "BC";

    static {
        // Registers Bouncy Castle once per JVM, because the "BC" provider name used below needs
        // it.
        if (Security.getProvider(BC) == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     *
     * @param privateKey private key
     * @param passphrase passphrase for the private key
     * @param content the content to sign with the private key (and its passphrase)
     * @return the ASCII-armored signature
     * @throws Exception
     */

    public static String signFile(String privateKey, String passphrase, InputStream content) throws Exception {
        // Any failure, including a wrong passphrase, is rethrown as PGPException, and content is
        // closed on every path.
        try {
            //Find a matching private gpg key.
            PGPSecretKey pgpSecretKey = findPrivateGPGKey(privateKey);
            // Calling toCharArray on a null passphrase throws, and that also surfaces as
            // PGPException.
            PGPPrivateKey pgpPrivateKey = pgpSecretKey.extractPrivateKey(passphrase.toCharArray(), "BC");
            int algorithm = pgpSecretKey.getPublicKey().getAlgorithm();
            // The signature algorithm follows the key's own algorithm, while the digest is always
            // SHA-256.
            PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(algorithm, PGPUtil.SHA256, BC);

            // A binary-document signature hashes the bytes as they are, with no line-ending
            // normalization.
            signatureGenerator.initSign(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);
            byte[] buf = new byte[4096];
            int n;
            // The loop ends when read returns -1, and a read of 0 bytes adds nothing.
            while ((n = content.read(buf)) >= 0) {
                signatureGenerator.update(buf, 0, n);
            }

            //get the signature
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ArmoredOutputStream armoredOutput = new ArmoredOutputStream(out);
            armoredOutput.endClearText();
            PGPSignature signature = signatureGenerator.generate();
            BCPGOutputStream bcpgOutputStream = new BCPGOutputStream(armoredOutput);
            signature.encode(bcpgOutputStream);

            // Closing the armored stream writes the armor footer, so the bytes in out are complete
            // only after this.
            armoredOutput.close();
            bcpgOutputStream.close();
            out.close();
            // Armored output is ASCII, so decoding it as UTF-8 leaves the text unchanged.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new PGPException("Fail to sign file, please verify that there is match between the private key and the passphrase.", e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * 
     * @param stringPublicKey public key
     * @param signature signature
     * @param content content to verify  
     * @return true if the pgp, signature and content match
     * @throws Exception
     */
    public static boolean verifyFile(String stringPublicKey, String signature, InputStream content) throws Exception {
        try {
            //get the public key
            InputStream keyInputStream = new StringInputStream(stringPublicKey);

            //find the signature with the content input stream
            InputStream sigInputStream = PGPUtil.getDecoderStream(new StringInputStream(signature));
            PGPObjectFactory pgpObjFactory = new PGPObjectFactory(sigInputStream);
            PGPSignatureList pgpSigList;

            // The first packet must be either the signature list or compressed data holding it.
            // Any other packet fails the cast and becomes a PGPException.
            Object o = pgpObjFactory.nextObject();
            //The signature list may be wrapped in compressed data.
            if (o instanceof PGPCompressedData) {
                PGPCompressedData compressedData = (PGPCompressedData) o;
                pgpObjFactory = new PGPObjectFactory(compressedData.getDataStream());
                pgpSigList = (PGPSignatureList) pgpObjFactory.nextObject();
            } else {
                pgpSigList = (PGPSignatureList) o;
            }

            PGPPublicKeyRingCollection pgpPubRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyInputStream));

            InputStream inputStream = new BufferedInputStream(content);
            // Only the first signature in the list is checked.
            PGPSignature sig = pgpSigList.get(0);
            // The key is picked by the signature's key ID, so the public key text may hold several
            // keys.
            PGPPublicKey pubKey = pgpPubRingCollection.getPublicKey(sig.getKeyID());
            sig.initVerify(pubKey, "BC");
            
            byte[] buf = new byte[4096];
            int n;
            while ((n = content.read(buf)) >= 0) {
                sig.update(buf, 0, n);
            }
            inputStream.close();
            keyInputStream.close();
            sigInputStream.close();

            // A signature that does not match returns false, while malformed input throws instead.
            return sig.verify();
        } catch (Exception e) {
            throw new PGPException("Fail to verify file, please verify that there is match between the public key, signature and the file.", e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * Returns false instead of throwing when parsing fails or no key ring is found, and logs the
     * cause at info.
     */
    public static boolean verifyPrivateKey(String privateKey) throws Exception {
        //try to find private key, if exception doesnt occur then the key is valid
        try {
            findPrivateGPGKey(privateKey);
            return true;
        } catch (Exception e) {
            log.info("Fail to verify private pgp", e);
            return false;
        }
    }

    public static boolean verifyPublicKey(String publicKey) throws Exception {
        //try to find public key, if exception doesnt occur then the key is valid
        try {
            InputStream keyInputStream = new StringInputStream(publicKey);
            PGPPublicKeyRingCollection pgpPublicKeyRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyInputStream));
            // Parsing can succeed on input with no key rings, so at least one ring is required.
            return pgpPublicKeyRingCollection.getKeyRings().hasNext();
        } catch (Exception e) {
            log.info("Fail to verify public pgp: {}", publicKey, e);
            return false;
        }
    }

    /**
     * Uses only the first key ring and throws when the input holds none.
     */
    private static PGPSecretKey findPrivateGPGKey(String privateKey) throws IOException, PGPException, NoSuchProviderException {
        //take the secret key of the first key ring in the collection
        InputStream decoderStream = PGPUtil.getDecoderStream(new StringInputStream(privateKey));
        PGPSecretKeyRingCollection secretKeyRings = new PGPSecretKeyRingCollection(decoderStream);
         
        //Should be only one key
        Iterator keyRingIter = secretKeyRings.getKeyRings();
        if (keyRingIter.hasNext()) {
            PGPSecretKeyRing keyRing = (PGPSecretKeyRing) keyRingIter.next();
            // getSecretKey gives the ring's master key, not a subkey.
            PGPSecretKey pgpsk = keyRing.getSecretKey();
            return pgpsk;
        }
        throw new PGPException("No private key found!");
    }
}
