// Stand-in for the Maverick SSH library's SshPublicKeyFileFactory (commercial, not on Maven Central): writes a public key as an OpenSSH line or an SSH2 (RFC 4716) file.
package com.sshtools.publickey;

import com.maverick.ssh.SshKeyUtils;
import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;

public class SshPublicKeyFileFactory {
    public static final int OPENSSH_FORMAT = 0;
    public static final int SECSH_FORMAT = 1;

    public static SshPublicKeyFile create(SshPublicKey key, String comment, int format) throws IOException {
        String line = SshKeyUtils.getOpenSSHFormattedKey(key);
        String c = comment == null ? "" : comment;
        if (format == OPENSSH_FORMAT) {
            return new SshPublicKeyFile((line + (c.length() == 0 ? "" : " " + c) + "\n").getBytes("UTF-8"));
        }
        if (format != SECSH_FORMAT) {
            throw new IOException("Unsupported public key file format: " + format);
        }
        String b64 = line.substring(line.indexOf(' ') + 1);
        StringBuilder sb = new StringBuilder("---- BEGIN SSH2 PUBLIC KEY ----\n");
        sb.append("Comment: \"").append(c).append("\"\n");
        for (int i = 0; i < b64.length(); i += 70) {
            sb.append(b64, i, Math.min(b64.length(), i + 70)).append('\n');
        }
        sb.append("---- END SSH2 PUBLIC KEY ----\n");
        return new SshPublicKeyFile(sb.toString().getBytes("UTF-8"));
    }
}
