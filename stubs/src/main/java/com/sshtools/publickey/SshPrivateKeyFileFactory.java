// Stand-in for the Maverick SSH library's SshPrivateKeyFileFactory (commercial, not on Maven Central): writes an RSA or DSA key pair as an OpenSSH PEM file, encrypted through JSch.
package com.sshtools.publickey;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.maverick.ssh.components.SshKeyPair;
import com.mindbright.ssh2.SSH2Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

public class SshPrivateKeyFileFactory {
    public static final int OPENSSH_FORMAT = 0;

    /**
     * The private key in PEM form, encrypted with passphrase unless that is null or empty. Only
     * the OpenSSH format is written.
     */
    public static SshPrivateKeyFile create(SshKeyPair pair, String passphrase, String comment, int format)
            throws IOException {
        if (format != OPENSSH_FORMAT) {
            throw new IOException("Unsupported private key file format: " + format);
        }
        PrivateKey key = pair.getPrivateKey().getJCEPrivateKey();
        BigInteger[] v;
        String type;
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            v = new BigInteger[] { BigInteger.ZERO, k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                    k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
            type = "RSA";
        } else if (key instanceof DSAPrivateKey) {
            DSAPrivateKey k = (DSAPrivateKey) key;
            DSAParams p = k.getParams();
            v = new BigInteger[] { BigInteger.ZERO, p.getP(), p.getQ(), p.getG(), p.getG().modPow(k.getX(), p.getP()),
                    k.getX() };
            type = "DSA";
        } else {
            throw new IOException("Unsupported private key type: " + key.getAlgorithm());
        }
        String pem = "-----BEGIN " + type + " PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(SSH2Signature.writeDerIntegers(v))
                + "\n-----END " + type + " PRIVATE KEY-----\n";
        try {
            KeyPair kp = KeyPair.load(new JSch(), pem.getBytes("US-ASCII"), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (passphrase == null || passphrase.length() == 0) {
                kp.writePrivateKey(out);
            } else {
                kp.writePrivateKey(out, passphrase.getBytes("UTF-8"));
            }
            return new SshPrivateKeyFile(out.toByteArray());
        } catch (JSchException e) {
            throw new IOException("Private key could not be written: " + e.getMessage());
        }
    }
}
