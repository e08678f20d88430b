// Stand-in for MindTerm's SSH2Signature (not on Maven Central): ssh-rsa/ssh-dss keys and signatures in SSH wire form, over java.security.
package com.mindbright.ssh2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

public class SSH2Signature {
    private final String mAlgorithm;
    private PublicKey mPublicKey;
    private PrivateKey mPrivateKey;

    private SSH2Signature(String algorithm) {
        mAlgorithm = algorithm;
    }

    /**
     * Accepts SSH names (ssh-rsa, rsa-sha2-256, ssh-dss) and key algorithm names (RSA, DSA).
     */
    public static SSH2Signature getInstance(String algorithm) throws SSH2Exception {
        String a = algorithm == null ? "" : algorithm.toLowerCase();
        if (a.equals("rsa") || a.equals("ssh-rsa") || a.startsWith("rsa-sha2-")) {
            return new SSH2Signature("ssh-rsa");
        }
        if (a.equals("dsa") || a.equals("ssh-dss")) {
            return new SSH2Signature("ssh-dss");
        }
        throw new SSH2Exception("Unsupported signature algorithm: " + algorithm);
    }

    public String getAlgorithmName() {
        return mAlgorithm;
    }

    public void setPublicKey(PublicKey key) {
        mPublicKey = key;
    }

    public PublicKey getPublicKey() {
        return mPublicKey;
    }

    public void initSign(PrivateKey key) throws SSH2Exception {
        if (!(key instanceof RSAPrivateKey && "ssh-rsa".equals(mAlgorithm))
                && !(key instanceof DSAPrivateKey && "ssh-dss".equals(mAlgorithm))) {
            throw new SSH2Exception("Private key does not fit " + mAlgorithm);
        }
        mPrivateKey = key;
    }

    public byte[] getPublicKeyBlob() {
        return encodePublicKey(mPublicKey);
    }

    /**
     * The SSH signature blob (name, signature) of data; signatureAlgorithm may ask an RSA key for
     * rsa-sha2-256 or rsa-sha2-512 instead of ssh-rsa.
     */
    public byte[] sign(byte[] data, String signatureAlgorithm) throws SSH2Exception {
        try {
            String name = "ssh-rsa".equals(mAlgorithm) && signatureAlgorithm != null
                    && signatureAlgorithm.startsWith("rsa-sha2-") ? signatureAlgorithm : mAlgorithm;
            String jca = "rsa-sha2-256".equals(name) ? "SHA256withRSA" : "rsa-sha2-512".equals(name) ? "SHA512withRSA"
                    : "ssh-rsa".equals(name) ? "SHA1withRSA" : "SHA1withDSA";
            Signature s = Signature.getInstance(jca);
            s.initSign(mPrivateKey);
            s.update(data);
            byte[] sig = s.sign();
            if ("ssh-dss".equals(name)) {
                // DER SEQUENCE {r, s} to the 40-byte r || s that SSH carries
                BigInteger[] rs = readDerIntegers(sig);
                sig = new byte[40];
                copyUnsigned(rs[0], sig, 0);
                copyUnsigned(rs[1], sig, 20);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            writeString(out, name.getBytes("US-ASCII"));
            writeString(out, sig);
            return bo.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new SSH2Exception("Signing failed: " + e.getMessage());
        } catch (IOException e) {
            throw new SSH2Exception("Signing failed: " + e.getMessage());
        }
    }

    /**
     * SSH public key blob of an RSA or DSA key; null for other keys.
     */
    public static byte[] encodePublicKey(PublicKey key) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            if (key instanceof RSAPublicKey) {
                RSAPublicKey k = (RSAPublicKey) key;
                writeString(out, "ssh-rsa".getBytes("US-ASCII"));
                writeString(out, k.getPublicExponent().toByteArray());
                writeString(out, k.getModulus().toByteArray());
            } else if (key instanceof DSAPublicKey) {
                DSAPublicKey k = (DSAPublicKey) key;
                DSAParams p = k.getParams();
                writeString(out, "ssh-dss".getBytes("US-ASCII"));
                writeString(out, p.getP().toByteArray());
                writeString(out, p.getQ().toByteArray());
                writeString(out, p.getG().toByteArray());
                writeString(out, k.getY().toByteArray());
            } else {
                return null;
            }
            return bo.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Key of an ssh-rsa or ssh-dss public key blob.
     */
    public static PublicKey decodePublicKey(byte[] blob) throws SSH2Exception {
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(blob));
            String type = new String(readString(in), "US-ASCII");
            if ("ssh-rsa".equals(type)) {
                BigInteger e = new BigInteger(readString(in));
                BigInteger n = new BigInteger(readString(in));
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
            }
            if ("ssh-dss".equals(type)) {
                BigInteger p = new BigInteger(readString(in));
                BigInteger q = new BigInteger(readString(in));
                BigInteger g = new BigInteger(readString(in));
                BigInteger y = new BigInteger(readString(in));
                return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));
            }
            throw new SSH2Exception("Unsupported public key type: " + type);
        } catch (IOException e) {
            throw new SSH2Exception("Malformed public key blob: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new SSH2Exception("Malformed public key blob: " + e.getMessage());
        }
    }

    /**
     * The INTEGERs of a DER SEQUENCE, in order (a DSA signature, a PKCS#1 RSA or OpenSSL DSA key).
     */
    public static BigInteger[] readDerIntegers(byte[] der) throws IOException {
        int[] pos = { 0 };
        if ((der[pos[0]++] & 0xff) != 0x30) {
            throw new IOException("DER SEQUENCE expected");
        }
        int end = readDerLength(der, pos) + pos[0];
        List<BigInteger> ints = new ArrayList<BigInteger>();
        while (pos[0] < end) {
            if ((der[pos[0]++] & 0xff) != 0x02) {
                throw new IOException("DER INTEGER expected");
            }
            int len = readDerLength(der, pos);
            byte[] v = new byte[len];
            System.arraycopy(der, pos[0], v, 0, len);
            pos[0] += len;
            ints.add(new BigInteger(v));
        }
        return ints.toArray(new BigInteger[ints.size()]);
    }

    /**
     * A DER SEQUENCE of the given INTEGERs.
     */
    public static byte[] writeDerIntegers(BigInteger[] values) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (BigInteger v : values) {
            byte[] b = v.toByteArray();
            body.write(0x02);
            writeDerLength(body, b.length);
            body.write(b, 0, b.length);
        }
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        writeDerLength(der, body.size());
        byte[] b = body.toByteArray();
        der.write(b, 0, b.length);
        return der.toByteArray();
    }

    private static void writeDerLength(ByteArrayOutputStream out, int len) {
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >> (8 * i));
            }
        }
    }

    private static int readDerLength(byte[] der, int[] pos) {
        int b = der[pos[0]++] & 0xff;
        if (b < 0x80) {
            return b;
        }
        int len = 0;
        for (int i = 0; i < (b & 0x7f); i++) {
            len = (len << 8) | (der[pos[0]++] & 0xff);
        }
        return len;
    }

    private static void copyUnsigned(BigInteger v, byte[] to, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 20);
        System.arraycopy(b, b.length - n, to, off + 20 - n, n);
    }

    private static void writeString(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
