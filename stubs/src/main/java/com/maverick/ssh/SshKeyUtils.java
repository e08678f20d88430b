// Stand-in for the Maverick SSH library's SshKeyUtils (commercial, not on Maven Central): reads key files (through JSch) and writes OpenSSH public keys.
package com.maverick.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;

public class SshKeyUtils {

    /**
     * A private key file in any form JSch reads (OpenSSH, PEM, PKCS#8, PuTTY), decrypted with
     * password when it is encrypted. RSA and DSA keys only.
     */
    public static SshKeyPair getPrivateKey(InputStream in, String password) throws IOException {
        try {
            KeyPair kp = KeyPair.load(new JSch(), readAll(in), null);
            if (kp.isEncrypted() && (password == null || !kp.decrypt(password))) {
                throw new IOException("The private key could not be decrypted with the given passphrase");
            }
            ByteArrayOutputStream pem = new ByteArrayOutputStream();
            kp.writePrivateKey(pem);
            BigInteger[] v = SSH2Signature.readDerIntegers(fromPem(new String(pem.toByteArray(), "US-ASCII")));
            PrivateKey priv;
            if (kp.getKeyType() == KeyPair.RSA) {
                priv = KeyFactory.getInstance("RSA").generatePrivate(
                        new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
            } else if (kp.getKeyType() == KeyPair.DSA) {
                priv = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(v[5], v[1], v[2], v[3]));
            } else {
                throw new IOException("Unsupported private key type: " + kp.getKeyTypeString());
            }
            return new SshKeyPair(new SshPrivateKey(priv), new SshPublicKey(SSH2Signature.decodePublicKey(kp.getPublicKeyBlob())));
        } catch (JSchException e) {
            throw new IOException("Unreadable private key: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new IOException("Unreadable private key: " + e.getMessage());
        } catch (SSH2Exception e) {
            throw new IOException("Unreadable private key: " + e.getMessage());
        }
    }

    public static SshPublicKey getPublicKey(InputStream in) throws IOException {
        return getPublicKey(new String(readAll(in), "UTF-8"));
    }

    /**
     * An OpenSSH public key line ("ssh-rsa AAAA... comment") or an SSH2 (RFC 4716) public key file.
     */
    public static SshPublicKey getPublicKey(String key) throws IOException {
        String text = key.trim();
        String b64;
        if (text.startsWith("---- BEGIN SSH2 PUBLIC KEY")) {
            StringBuilder sb = new StringBuilder();
            boolean continued = false;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                boolean header = continued || line.startsWith("----") || line.indexOf(':') > 0;
                continued = header && line.endsWith("\\");
                if (!header) {
                    sb.append(line);
                }
            }
            b64 = sb.toString();
        } else {
            String[] parts = text.split("\\s+");
            if (parts.length < 2) {
                throw new IOException("Unrecognized public key format");
            }
            b64 = parts[1];
        }
        try {
            return new SshPublicKey(SSH2Signature.decodePublicKey(Base64.getDecoder().decode(b64)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Unrecognized public key format: " + e.getMessage());
        } catch (SSH2Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /** "ssh-rsa AAAA..." without a comment. */
    public static String getOpenSSHFormattedKey(SshPublicKey key) throws IOException {
        byte[] blob = SSH2Signature.encodePublicKey(key.getJCEPublicKey());
        if (blob == null) {
            throw new IOException("Unsupported public key type: " + key.getJCEPublicKey().getAlgorithm());
        }
        return key.getAlgorithm() + " " + Base64.getEncoder().encodeToString(blob);
    }

    /** The DER body of a PEM text (Base64 between its BEGIN and END lines, headers skipped). */
    static byte[] fromPem(String pem) {
        StringBuilder sb = new StringBuilder();
        for (String line : pem.split("\r?\n")) {
            if (!line.startsWith("-----") && line.indexOf(':') < 0) {
                sb.append(line.trim());
            }
        }
        return Base64.getDecoder().decode(sb.toString());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
