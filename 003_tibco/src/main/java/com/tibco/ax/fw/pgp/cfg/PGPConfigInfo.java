package com.tibco.ax.fw.pgp.cfg;

import com.tibco.ax.fw.pgp.keys.Key;

import java.io.Serializable;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;

/**
 * The PGP settings of one message.
 * <p>
 * Outbound: sign, encrypt, compress, ASCII armor, the digest, cipher and compression
 * algorithms, the host's signing key (private key) and the partner's encryption key (public key).
 * <p>
 * Inbound: the verify and decrypt levels (-1 not done, 0 done when the message asks for it,
 * 1 required), pass-through and no-policy flags, the host's decryption key (private key) and
 * the partner's signature verification key (public key).
 */
public class PGPConfigInfo implements Serializable {

    private static final long serialVersionUID = -2086934468557201842L;

    private String  mProtocol;
    private String  mInputFileName;
    private boolean mSign           = false;
    private boolean mEncrypt        = false;
    private boolean mCompress       = false;
    private boolean mArmor          = false;
    private boolean mPassThru       = false;
    private boolean mNoPolicy       = false;
    private int     mVerify         = 0;
    private int     mDecrypt        = 0;
    private int     mDigestAlg      = HashAlgorithmTags.SHA1;
    private int     mEncryptAlg     = SymmetricKeyAlgorithmTags.AES_128;
    private int     mCompressionAlg = CompressionAlgorithmTags.ZIP;
    private Key     mPrivateKey;
    private Key     mPublicKey;

    public PGPConfigInfo() {
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setInputFileName(String name) {
        mInputFileName = name;
    }

    public String getInputFileName() {
        return mInputFileName;
    }

    public void signMessage(boolean bval) {
        mSign = bval;
    }

    public boolean signMessage() {
        return mSign;
    }

    public void encryptMessage(boolean bval) {
        mEncrypt = bval;
    }

    public boolean encryptMessage() {
        return mEncrypt;
    }

    public void compressMessage(boolean bval) {
        mCompress = bval;
    }

    public boolean compressMessage() {
        return mCompress;
    }

    public void ArmorFile(boolean bval) {
        mArmor = bval;
    }

    public boolean ArmorFile() {
        return mArmor;
    }

    /**
     * True when the outbound message gets any PGP processing.
     */
    public boolean isPGPMessage() {
        return mSign || mEncrypt || mCompress;
    }

    public void passThruMessage(boolean bval) {
        mPassThru = bval;
    }

    public boolean passThruMessage() {
        return mPassThru;
    }

    public void noPolicyMsg(boolean bval) {
        mNoPolicy = bval;
    }

    public boolean noPolicyMessage() {
        return mNoPolicy;
    }

    public void setVerifyMessage(int level) {
        mVerify = level;
    }

    public int getVerifyMessage() {
        return mVerify;
    }

    public void setDecryptMessage(int level) {
        mDecrypt = level;
    }

    public int getDecryptMessage() {
        return mDecrypt;
    }

    /**
     * A name such as "sha1", "SHA256" or "pgp-sha1"; an unknown name keeps the current digest.
     */
    public void setMessageDigestAlgorithm(String name) {
        int tag = sGetBCHashAlgTagFromString(name);
        if (tag > 0) {
            mDigestAlg = tag;
        }
    }

    public int getMessageDigestAlgorithm() {
        return mDigestAlg;
    }

    /**
     * A name such as "3DES", "AES_256" or "CAST5"; an unknown name keeps the current cipher.
     */
    public void setEncryptionAlgorithm(String name) {
        int tag = sGetBCEncryptAlgTagFromString(name);
        if (tag > 0) {
            mEncryptAlg = tag;
        }
    }

    public int getEncryptionAlgorithm() {
        return mEncryptAlg;
    }

    /**
     * "ZIP", "ZLIB" or "BZIP2"; any other name keeps the current algorithm.
     */
    public void setCompressionAlgorithm(String name) {
        if (name == null) {
            return;
        }
        String n = name.trim().toUpperCase();
        if (n.equals("ZIP")) {
            mCompressionAlg = CompressionAlgorithmTags.ZIP;
        } else if (n.equals("ZLIB")) {
            mCompressionAlg = CompressionAlgorithmTags.ZLIB;
        } else if (n.equals("BZIP2")) {
            mCompressionAlg = CompressionAlgorithmTags.BZIP2;
        }
    }

    public int getCompressionAlgorithm() {
        return mCompressionAlg;
    }

    public void setPrivateKey(Key key) {
        mPrivateKey = key;
    }

    public Key getPrivateKey() {
        return mPrivateKey;
    }

    public void setPublicKey(Key key) {
        mPublicKey = key;
    }

    public Key getPublicKey() {
        return mPublicKey;
    }

    /**
     * Name of a BouncyCastle hash algorithm tag, e.g. 2 gives "SHA1"; an unknown tag gives
     * "SHA1".
     */
    public static String sGetStringFromBCHashAlgTag(int tag) {
        switch (tag) {
        case HashAlgorithmTags.MD5:       return "MD5";
        case HashAlgorithmTags.RIPEMD160: return "RIPEMD160";
        case HashAlgorithmTags.MD2:       return "MD2";
        case HashAlgorithmTags.SHA256:    return "SHA256";
        case HashAlgorithmTags.SHA384:    return "SHA384";
        case HashAlgorithmTags.SHA512:    return "SHA512";
        case HashAlgorithmTags.SHA224:    return "SHA224";
        default:                          return "SHA1";
        }
    }

    /**
     * Name of a BouncyCastle symmetric algorithm tag, e.g. 9 gives "AES256"; an unknown tag
     * gives null.
     */
    public static String sGetStringFromBCEncryptAlgTag(int tag) {
        switch (tag) {
        case SymmetricKeyAlgorithmTags.IDEA:       return "IDEA";
        case SymmetricKeyAlgorithmTags.TRIPLE_DES: return "3DES";
        case SymmetricKeyAlgorithmTags.CAST5:      return "CAST5";
        case SymmetricKeyAlgorithmTags.BLOWFISH:   return "BLOWFISH";
        case SymmetricKeyAlgorithmTags.DES:        return "DES";
        case SymmetricKeyAlgorithmTags.AES_128:    return "AES128";
        case SymmetricKeyAlgorithmTags.AES_192:    return "AES192";
        case SymmetricKeyAlgorithmTags.AES_256:    return "AES256";
        case SymmetricKeyAlgorithmTags.TWOFISH:    return "TWOFISH";
        default:                                   return null;
        }
    }

    /**
     * Upper case with the "PGP-" prefix and all separators removed, e.g. "pgp-sha-256" and
     * "SHA256" both give SHA256. Returns -1 for an unknown name.
     */
    static int sGetBCHashAlgTagFromString(String name) {
        String n = sNormalize(name);
        if (n.startsWith("PGP")) {
            n = n.substring(3);
        }
        for (int tag = 1; tag <= 11; tag++) {
            if (sGetStringFromBCHashAlgTag(tag).equals(n)) {
                return tag;
            }
        }
        return -1;
    }

    static int sGetBCEncryptAlgTagFromString(String name) {
        String n = sNormalize(name);
        if (n.equals("DES3") || n.equals("TRIPLEDES") || n.equals("DESEDE")) {
            return SymmetricKeyAlgorithmTags.TRIPLE_DES;
        }
        for (int tag = 1; tag <= 10; tag++) {
            if (n.equals(sGetStringFromBCEncryptAlgTag(tag))) {
                return tag;
            }
        }
        return -1;
    }

    private static String sNormalize(String name) {
        if (name == null) {
            return "";
        }
        return name.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }
}
