/*
 * Builds an outbound OpenPGP message in two steps. First, initMessage reads and unlocks the keys
 * the configuration asks for into fields. Then packageMessage streams mMessage through a chain of
 * generators into a buffered file and exposes the result through getPackagedMessage. The key
 * fields set by initMessage are shared state that packageMessage relies on, so initMessage must
 * run first. All key parsing and error objects come from PGPKeyReader, tagged with the PACKAGE_MSG
 * state.
 */
package com.tibco.ax.fw.pgp.runtime;

import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.keys.Key;
import com.tibco.ax.fw.pgp.log.IPGPLog;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * Outbound PGP message: signs the payload with the host's private key, compresses it and
 * encrypts it to the partner's public key, as the {@link PGPConfigInfo} asks. The result is
 * one OpenPGP message (ASCII armored when configured) that carries the payload, so a receiver
 * can verify a signed-only message from the packaged message alone.
 */
public class OBPGPMessage {

    /**
     * Passed as the state to every error built here, so errors from this class are reported as
     * packaging errors.
     */
    protected static final String STATE = "PACKAGE_MSG";

    protected PGPConfigInfo mConfig;
    protected InputStream   mMessage;
    protected IPGPLog       mLogger;
    protected BCTrace       mTrace;
    protected String        mMsgType;
    protected PGPSecretKey  mSigningKey;
    /**
     * Unlocked form of mSigningKey, set only when signing is configured; packageMessage takes the
     * algorithm from the secret key and signs with this private key.
     */
    protected PGPPrivateKey mSigningPrivateKey;
    /**
     * Set only when encryption is configured; otherwise it stays null and packageMessage never
     * reads it.
     */
    protected PGPPublicKey  mEncryptionKey;
    /**
     * Assigned only at the end of a successful packageMessage; a failed run leaves any earlier
     * value in place.
     */
    protected InputStream   mPackagedMessage;

    public OBPGPMessage(PGPConfigInfo config, InputStream obmsg) throws Exception {
        // Rejects a missing config or message at construction, so later steps use both without
        // checking.
        if (config == null || obmsg == null) {
            throw new Exception("Missing PGP configuration or message to package.");
        }
        mConfig = config;
        mMessage = obmsg;
    }

    /**
     * Reads and unlocks the keys the configuration needs; the logger and message type may be
     * null.
     */
    public void initMessage(IPGPLog logger, BCTrace trace, String msgType) throws Exception {
        mLogger = logger;
        mTrace = trace;
        mMsgType = msgType;
        // The BC provider must be registered before the key readers and JCE builders run, since
        // they all name it through PROVIDER.
        PGPKeyReader.sInitProvider();
        if (mConfig.signMessage()) {
            Key key = mConfig.getPrivateKey();
            if (key == null) {
                throw PGPKeyReader.sError("PGP signing key not configured.", STATE, false);
            }
            // Takes the first signing-capable key across all rings; key bytes that fail to parse
            // are reported as a security-related error.
            mSigningKey = PGPKeyReader.sFindSigningKey(PGPKeyReader.sReadSecretKeys(key, STATE));
            if (mSigningKey == null) {
                throw PGPKeyReader.sError("PGP private key " + key + " holds no signing key.", STATE, true);
            }
            // Unlocks the key with the password held by the Key; a wrong password surfaces as a
            // security-related error.
            mSigningPrivateKey = PGPKeyReader.sExtractPrivateKey(mSigningKey, key, STATE);
        }
        if (mConfig.encryptMessage()) {
            Key key = mConfig.getPublicKey();
            if (key == null) {
                throw PGPKeyReader.sError("PGP encryption key not configured.", STATE, false);
            }
            // Prefers an encryption subkey over a master key, as chosen by sFindEncryptionKey.
            mEncryptionKey = PGPKeyReader.sFindEncryptionKey(PGPKeyReader.sReadPublicKeys(key, STATE));
            if (mEncryptionKey == null) {
                throw PGPKeyReader.sError("PGP public key " + key + " holds no encryption key.", STATE, true);
            }
        }
    }

    /**
     * Must follow initMessage: with signing or encryption configured, the key fields are otherwise
     * null, and the resulting failure is caught below and reported as a packaging error. tpName is
     * used only in the error text.
     */
    public void packageMessage(String tpName) throws PGPException {
        String fileName = mConfig.getInputFileName();
        if (fileName == null || fileName.length() == 0) {
            // With no input file name, the literal packet gets the library's console name instead
            // of an empty name.
            fileName = PGPLiteralData.CONSOLE;
        }
        BufferedFileOutputStream bos = null;
        try {
            bos = new BufferedFileOutputStream();
            OutputStream armored = null;
            OutputStream out = bos;
            // Streams are stacked outermost first: armor wraps the buffered file, encryption wraps
            // the armor, compression wraps the encryption, and the literal data goes innermost.
            // Each later open writes into the stream opened before it.
            if (mConfig.ArmorFile()) {
                armored = new ArmoredOutputStream(bos);
                out = armored;
            }
            PGPEncryptedDataGenerator encGen = null;
            if (mConfig.encryptMessage()) {
                // The integrity packet lets the receiver detect changes to the ciphertext; a fresh
                // SecureRandom supplies the session key.
                encGen = new PGPEncryptedDataGenerator(
                        new JcePGPDataEncryptorBuilder(mConfig.getEncryptionAlgorithm())
                                .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom())
                                .setProvider(PGPKeyReader.PROVIDER));
                encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(mEncryptionKey)
                        .setProvider(PGPKeyReader.PROVIDER));
                // The 65536-byte buffer makes the generator write partial-length packets, so the
                // total message length need not be known in advance.
                out = encGen.open(out, new byte[1 << 16]);
            }
            PGPCompressedDataGenerator comGen = null;
            if (mConfig.compressMessage()) {
                comGen = new PGPCompressedDataGenerator(mConfig.getCompressionAlgorithm());
                out = comGen.open(out);
            }
            PGPSignatureGenerator sigGen = null;
            if (mConfig.signMessage()) {
                sigGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(
                        mSigningKey.getPublicKey().getAlgorithm(), mConfig.getMessageDigestAlgorithm())
                        .setProvider(PGPKeyReader.PROVIDER));
                sigGen.init(PGPSignature.BINARY_DOCUMENT, mSigningPrivateKey);
                // The one-pass header goes before the literal data so a receiver can hash while
                // reading; false marks the signature as not nested.
                sigGen.generateOnePassVersion(false).encode(out);
            }
            PGPLiteralDataGenerator litGen = new PGPLiteralDataGenerator();
            OutputStream litOut = litGen.open(out, PGPLiteralData.BINARY, fileName, new Date(), new byte[1 << 16]);
            byte[] buf = new byte[8192];
            int n;
            // The signature is computed over the same raw bytes written to the literal packet,
            // before any compression or encryption.
            while ((n = mMessage.read(buf)) > 0) {
                litOut.write(buf, 0, n);
                if (sigGen != null) {
                    sigGen.update(buf, 0, n);
                }
            }
            // Closes run innermost to outermost: the literal packet must end before the signature
            // packet follows it, and each generator must flush into the next stream before that
            // one closes.
            litGen.close();
            if (sigGen != null) {
                // The trailing signature packet pairs with the one-pass header above and sits
                // inside the compressed and encrypted layers.
                sigGen.generate().encode(out);
            }
            if (comGen != null) {
                comGen.close();
            }
            if (encGen != null) {
                encGen.close();
            }
            if (armored != null) {
                armored.close();
            }
            // The buffered file is closed before it is reopened for reading as the packaged
            // message.
            bos.close();
            mPackagedMessage = new BufferedFileInputStream(bos);
        } catch (Exception e) {
            try {
                if (bos != null) {
                    // Discards the partial output; a failure while deleting is ignored so that the
                    // original error is the one reported.
                    bos.delete();
                }
            } catch (Exception ignore) {
            }
            String desc = "Error packaging " + (mMsgType != null ? mMsgType + " " : "")
                    + "message for " + tpName + " using PGP: " + e.getMessage();
            if (mTrace != null) {
                mTrace.error(desc);
            }
            // Any failure here, including key or stream errors, is reported as not
            // security-related.
            throw PGPKeyReader.sError(desc, STATE, false);
        }
    }

    /**
     * The packaged message, or null before packageMessage has succeeded.
     */
    public InputStream getPackagedMessage() {
        return mPackagedMessage;
    }
}
