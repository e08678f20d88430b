// Stand-in for the Maverick SSH library's SshPrivateKey (commercial, not on Maven Central): an ssh-rsa or ssh-dss private key.
package com.maverick.ssh.components;

import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;

public class SshPrivateKey {
    private final PrivateKey mKey;

    public SshPrivateKey(PrivateKey key) {
        mKey = key;
    }

    /** The SSH name of the key type: ssh-rsa or ssh-dss. */
    public String getAlgorithm() {
        return mKey instanceof DSAPrivateKey ? "ssh-dss" : "ssh-rsa";
    }

    public PrivateKey getJCEPrivateKey() {
        return mKey;
    }
}
