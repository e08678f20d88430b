/*
 * Static helpers shared by the PGP message classes. They register the BC provider, parse key bytes
 * into ring collections, choose the signing or encryption key from those rings, unlock a secret
 * key, and build the PGPException that failures are reported as. Each reader wraps any parse
 * failure in a security-related error tagged with the caller's state, so callers deal with a
 * single exception type.
 */
package com.tibco.ax.fw.pgp.runtime;

import com.tibco.ax.fw.pgp.exception.PGPErrorObject;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.keys.Key;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * Reads the key rings held by a {@link Key} (armored or binary) for the PGP messages.
 */
class PGPKeyReader {

    /**
     * Provider name given to every JCE builder; it matches the BouncyCastleProvider that
     * sInitProvider registers.
     */
    static final String PROVIDER = "BC";

    private PGPKeyReader() {
    }

    static void sInitProvider() {
        // Registers the provider once per JVM; later calls find it already present and do nothing.
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    static PGPSecretKeyRingCollection sReadSecretKeys(Key key, String state) throws PGPException {
        try {
            // Any parse failure, including a Key with no content, becomes a security-related error
            // naming the key.
            return new PGPSecretKeyRingCollection(sDecoderStream(key));
        } catch (Exception e) {
            throw sError("Invalid PGP private key " + key + ": " + e.getMessage(), state, true);
        }
    }

    static PGPPublicKeyRingCollection sReadPublicKeys(Key key, String state) throws PGPException {
        try {
            return new PGPPublicKeyRingCollection(sDecoderStream(key));
        } catch (Exception e) {
            throw sError("Invalid PGP public key " + key + ": " + e.getMessage(), state, true);
        }
    }

    /**
     * The first secret key that can sign, the master key of its ring first.
     */
    static PGPSecretKey sFindSigningKey(PGPSecretKeyRingCollection keys) {
        for (Iterator rings = keys.getKeyRings(); rings.hasNext();) {
            PGPSecretKeyRing ring = (PGPSecretKeyRing) rings.next();
            for (Iterator it = ring.getSecretKeys(); it.hasNext();) {
                PGPSecretKey skey = (PGPSecretKey) it.next();
                // Returns on the first match, so with several rings the order of the collection
                // decides which key signs.
                if (skey.isSigningKey()) {
                    return skey;
                }
            }
        }
        return null;
    }

    /**
     * The first encryption subkey, else a master key that can encrypt.
     */
    static PGPPublicKey sFindEncryptionKey(PGPPublicKeyRingCollection keys) {
        PGPPublicKey master = null;
        for (Iterator rings = keys.getKeyRings(); rings.hasNext();) {
            PGPPublicKeyRing ring = (PGPPublicKeyRing) rings.next();
            for (Iterator it = ring.getPublicKeys(); it.hasNext();) {
                PGPPublicKey pkey = (PGPPublicKey) it.next();
                if (!pkey.isEncryptionKey()) {
                    continue;
                }
                // Subkeys win: for a ring holding an encryption-capable master key and an
                // encryption subkey, the subkey is returned. A master key is returned only when no
                // ring in the collection has an encryption subkey.
                if (!pkey.isMasterKey()) {
                    return pkey;
                }
                // Keeps only the first encryption-capable master key across all rings.
                if (master == null) {
                    master = pkey;
                }
            }
        }
        return master;
    }

    static PGPPrivateKey sExtractPrivateKey(PGPSecretKey skey, Key key, String state) throws PGPException {
        String pwd = key.getPrivKeyPwd();
        try {
            return skey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider(PROVIDER)
                    .build(pwd == null ? new char[0] : pwd.toCharArray()));
        } catch (Exception e) {
            throw sError("Unable to unlock PGP private key " + key + ": " + e.getMessage(), state, true);
        }
    }

    static PGPException sError(String msg, String state, boolean security) {
        // Every error built here carries code 699; only the message, the state and the stored
        // security flag differ between callers.
        HashMap errorInfo = PGPErrorObject.createError(msg, state, "699", null);
        errorInfo.put(PGPErrorObject.SECURITY_RELATED, Boolean.valueOf(security));
        return PGPErrorObject.createException(msg, errorInfo);
    }

    private static InputStream sDecoderStream(Key key) throws Exception {
        byte[] content = key.getKey();
        if (content == null) {
            throw new Exception("no key content");
        }
        // getDecoderStream checks whether the bytes are ASCII armored and dearmors them if so, so
        // armored and binary keys parse the same way.
        return PGPUtil.getDecoderStream(new ByteArrayInputStream(content));
    }
}
