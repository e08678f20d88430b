// Stand-in for the Maverick SSH library's com.maverick.util.SshKeyUtils (commercial, not on Maven Central): reads private key files.
package com.maverick.util;

import com.maverick.ssh.components.SshKeyPair;

import java.io.IOException;
import java.io.InputStream;

public class SshKeyUtils {

    public static SshKeyPair getPrivateKey(InputStream in, String password) throws IOException {
        return com.maverick.ssh.SshKeyUtils.getPrivateKey(in, password);
    }
}
