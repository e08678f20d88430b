// Stand-in for the Maverick SSH library's SshPublicKey (commercial, not on Maven Central): an ssh-rsa or ssh-dss public key.
package com.maverick.ssh.components;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;

public class SshPublicKey {
    private final PublicKey mKey;

    public SshPublicKey(PublicKey key) {
        mKey = key;
    }

    /** The SSH name of the key type: ssh-rsa or ssh-dss. */
    public String getAlgorithm() {
        return mKey instanceof DSAPublicKey ? "ssh-dss" : "ssh-rsa";
    }

    public PublicKey getJCEPublicKey() {
        return mKey;
    }
}
