/*
 * Unpacks one received OpenPGP message layer by layer (an optional marker, public-key encryption,
 * compression and a one-pass signature) down to the literal data, which is copied to a buffered
 * output while the signature is updated. processMessage runs once after initMessage, and the layer
 * flags, error flags, file name and processed message are read afterwards. The two key lookups set
 * the error flags that mark a failure as a decryption or verification error, and protected hooks
 * create and discard the output.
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
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * Inbound PGP message: decrypts the received OpenPGP message with the host's private key,
 * uncompresses it and verifies its signature with the partner's public key, as the
 * {@link PGPConfigInfo} levels allow. A message encrypted to another key, or signed by a key
 * other than the partner's, is refused with a security related {@link PGPException}.
 */
public class IBPGPMessage {

    protected static final String STATE = "UNPACKAGE_MSG";

    protected PGPConfigInfo mConfig;
    protected InputStream   mMessage;
    protected IPGPLog       mLogger;
    protected BCTrace       mTrace;
    protected String        mMsgType;
    protected boolean       mSigned            = false;
    protected boolean       mEncrypted         = false;
    protected boolean       mCompressed        = false;
    /**
     * findEncryptedData and findVerificationKey set these flags, and callers may change them
     * through the setters; they decide whether a failure in processMessage is reported as security
     * related.
     */
    protected boolean       mDecryptionError   = false;
    protected boolean       mVerificationError = false;
    protected String        mInboundFileName;
    /**
     * The unlocked host key chosen by findEncryptedData; processMessage builds its decryptor from
     * it right after that call returns.
     */
    protected PGPPrivateKey mDecryptionKey;
    /**
     * Set only after every check in processMessage passes; null otherwise.
     */
    protected BufferedFileInputStream mProcessedMessage;

    public IBPGPMessage(PGPConfigInfo config, InputStream ibmsg) throws Exception {
        if (config == null || ibmsg == null) {
            throw new Exception("Missing PGP configuration or message to unpackage.");
        }
        mConfig = config;
        mMessage = ibmsg;
    }

    /**
     * The logger and message type may be null.
     */
    public void initMessage(IPGPLog logger, BCTrace trace, String msgType) throws Exception {
        // processMessage reads mTrace and mMsgType set here; without this call both stay null, so
        // there is no trace output and the error description has no type word.
        mLogger = logger;
        mTrace = trace;
        mMsgType = msgType;
        PGPKeyReader.sInitProvider();
    }

    public void processMessage(String tpName) throws PGPException {
        PGPPublicKeyEncryptedData encData = null;
        OutputStream out = null;
        try {
            // getDecoderStream accepts ASCII armored or binary input, so both reach the same
            // packet parser.
            PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(mMessage));
            Object obj = nextObject(factory);
            if (obj instanceof PGPMarker) {
                obj = nextObject(factory);
            }
            if (obj instanceof PGPEncryptedDataList) {
                mEncrypted = true;
                // This call must come first: it sets mDecryptionKey, which the decryptor factory
                // below is built from.
                encData = findEncryptedData((PGPEncryptedDataList) obj);
                factory = new PGPObjectFactory(encData.getDataStream(
                        new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(PGPKeyReader.PROVIDER)
                                .build(mDecryptionKey)));
                obj = nextObject(factory);
            }
            if (obj instanceof PGPCompressedData) {
                mCompressed = true;
                factory = new PGPObjectFactory(((PGPCompressedData) obj).getDataStream());
                obj = nextObject(factory);
            }
            PGPOnePassSignature ops = null;
            if (obj instanceof PGPOnePassSignatureList) {
                mSigned = true;
                ops = ((PGPOnePassSignatureList) obj).get(0);
                // With verify level -1 the signature is not checked: ops stays null, so the copy
                // loop and the final check both skip it.
                if (mConfig.getVerifyMessage() >= 0) {
                    ops.init(new JcaPGPContentVerifierBuilderProvider().setProvider(PGPKeyReader.PROVIDER),
                            findVerificationKey(ops.getKeyID()));
                } else {
                    ops = null;
                }
                obj = nextObject(factory);
            }
            // Anything else here, including null when the stream ends early, means the input held
            // no literal data.
            if (!(obj instanceof PGPLiteralData)) {
                throw PGPKeyReader.sError("The message received from " + tpName + " is not a PGP message.", STATE, false);
            }
            PGPLiteralData literal = (PGPLiteralData) obj;
            mInboundFileName = literal.getFileName();
            out = createOutput();
            InputStream data = literal.getInputStream();
            // Copies the data in 8192-byte chunks and feeds the same bytes to the signature, so
            // verification covers exactly what was written.
            byte[] buf = new byte[8192];
            int n;
            while ((n = data.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (ops != null) {
                    ops.update(buf, 0, n);
                }
            }
            // The output is closed before the checks so that its contents are complete; if a check
            // fails, the catch still discards it.
            out.close();
            if (ops != null) {
                // The signature list follows the literal data in the stream, so it can only be
                // read once the data has been fully consumed.
                PGPSignatureList sigs = (PGPSignatureList) nextObject(factory);
                PGPSignature sig = sigs.get(0);
                if (!ops.verify(sig)) {
                    mVerificationError = true;
                    throw PGPKeyReader.sError("The signature of the message from " + tpName
                            + " does not verify.", STATE, true);
                }
            }
            // Checked last because the modification detection code covers the whole decrypted
            // stream, which must first be read to its end.
            if (encData != null && encData.isIntegrityProtected() && !encData.verify()) {
                mDecryptionError = true;
                throw PGPKeyReader.sError("The message from " + tpName + " failed its integrity check.", STATE, true);
            }
            mProcessedMessage = createProcessedMessage(out);
        } catch (PGPException e) {
            discard(out);
            if (mTrace != null) {
                mTrace.error(e.getMessage());
            }
            throw e;
        } catch (Exception e) {
            discard(out);
            // An unexpected failure on an encrypted message before any one-pass signature was seen
            // is counted as a decryption error.
            if (encData != null && !mSigned) {
                mDecryptionError = true;
            }
            // With mMsgType "X12" and tpName "tp1", the description reads "Error unpackaging X12
            // message from tp1 using PGP: " followed by the cause's message.
            String desc = "Error unpackaging " + (mMsgType != null ? mMsgType + " " : "")
                    + "message from " + tpName + " using PGP: " + e.getMessage();
            if (mTrace != null) {
                mTrace.error(desc);
            }
            throw PGPKeyReader.sError(desc, STATE, mDecryptionError || mVerificationError);
        }
    }

    /**
     * The encrypted session key meant for one of the host's secret keys, with that key unlocked.
     * Any failure here is a decryption error.
     */
    protected PGPPublicKeyEncryptedData findEncryptedData(PGPEncryptedDataList list) throws PGPException {
        // Set first so that any exception from reading or unlocking the keys leaves the error
        // flagged; it is cleared only when a matching key is found.
        mDecryptionError = true;
        Key key = mConfig.getPrivateKey();
        // Decrypt level -1 means decryption is not done, so an encrypted message is refused just
        // as when no key is configured.
        if (mConfig.getDecryptMessage() < 0 || key == null) {
            throw PGPKeyReader.sError("The message is encrypted but no PGP decryption key is configured.", STATE, true);
        }
        PGPSecretKeyRingCollection keys = PGPKeyReader.sReadSecretKeys(key, STATE);
        for (Iterator it = list.getEncryptedDataObjects(); it.hasNext();) {
            Object o = it.next();
            if (!(o instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) o;
            PGPSecretKey skey = null;
            try {
                skey = keys.getSecretKey(data.getKeyID());
            } catch (Exception e) {
                skey = null;
            }
            if (skey != null) {
                // The first recipient whose key id is in the host's secret key rings wins, and its
                // key is unlocked using the configured Key.
                mDecryptionKey = PGPKeyReader.sExtractPrivateKey(skey, key, STATE);
                mDecryptionError = false;
                return data;
            }
        }
        throw PGPKeyReader.sError("The message is encrypted for a key other than the PGP decryption key "
                + key + ".", STATE, true);
    }

    /**
     * The partner's key with the signer's key id; any other signer is refused.
     */
    protected PGPPublicKey findVerificationKey(long keyId) throws PGPException {
        Key key = mConfig.getPublicKey();
        if (key == null) {
            mVerificationError = true;
            throw PGPKeyReader.sError("The message is signed but no PGP verification key is configured.", STATE, true);
        }
        // Only the configured partner key rings are searched, so a signature made by any other key
        // is refused even if that key is valid.
        PGPPublicKeyRingCollection keys = PGPKeyReader.sReadPublicKeys(key, STATE);
        PGPPublicKey pkey = null;
        try {
            pkey = keys.getPublicKey(keyId);
        } catch (Exception e) {
            pkey = null;
        }
        if (pkey == null) {
            mVerificationError = true;
            // Long.toHexString prints the id as unsigned, so key id -1 appears as
            // ffffffffffffffff.
            throw PGPKeyReader.sError("The message is signed by an unknown key (key id "
                    + Long.toHexString(keyId) + "), not by the PGP verification key " + key + ".", STATE, true);
        }
        return pkey;
    }

    /**
     * Hook: a subclass that returns another stream must also override createProcessedMessage,
     * which casts to BufferedFileOutputStream.
     */
    protected OutputStream createOutput() throws Exception {
        return new BufferedFileOutputStream();
    }

    protected BufferedFileInputStream createProcessedMessage(OutputStream out) throws Exception {
        return new BufferedFileInputStream((BufferedFileOutputStream) out);
    }

    protected void discard(OutputStream out) {
        // Only the default output type is deleted; null or other streams are left alone, and a
        // delete failure is ignored so the original error still propagates.
        if (out instanceof BufferedFileOutputStream) {
            try {
                ((BufferedFileOutputStream) out).delete();
            } catch (Exception ignore) {
            }
        }
    }

    private static Object nextObject(PGPObjectFactory factory) throws Exception {
        // Returns null at the end of the stream; the instanceof checks above turn that into the
        // not-a-PGP-message error.
        return factory.nextObject();
    }

    public boolean getSigned() {
        return mSigned;
    }

    public boolean getEncrypted() {
        return mEncrypted;
    }

    public boolean getCompressed() {
        return mCompressed;
    }

    public boolean isDecryptionError() {
        return mDecryptionError;
    }

    public void setDecryptionError(boolean bval) {
        mDecryptionError = bval;
    }

    public boolean isVerificationError() {
        return mVerificationError;
    }

    public void setVerificationError(boolean bval) {
        mVerificationError = bval;
    }

    /**
     * The name carried in the message, else the received file's name without its ".pgp",
     * ".gpg" or ".asc" extension; null when neither is known.
     */
    public String getInboundFileName() {
        String name = mInboundFileName;
        // An empty name, or the console name in the packet, counts as no name.
        if (name == null || name.length() == 0 || PGPLiteralData.CONSOLE.equals(name)) {
            name = mConfig.getInputFileName();
            // The match ignores case and needs at least one character before the extension;
            // removing four characters also drops the dot, so "order.xml.PGP" becomes "order.xml"
            // while ".pgp" alone is kept.
            if (name != null && name.matches("(?i).+\\.(pgp|gpg|asc)")) {
                name = name.substring(0, name.length() - 4);
            }
        }
        return (name == null || name.length() == 0) ? null : name;
    }

    public BufferedFileInputStream getProcessedMessage() {
        return mProcessedMessage;
    }

    /**
     * The file holding the processed message, or null while it is held in memory.
     */
    public String getProcessedMessageFileName() {
        if (mProcessedMessage == null || !mProcessedMessage.isSwitchedToFile()) {
            return null;
        }
        return mProcessedMessage.getFileName();
    }
}
