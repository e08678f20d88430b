// Stand-in for the Maverick SSH library's SshKeyPair (commercial, not on Maven Central): a private key with its public key.
package com.maverick.ssh.components;

public class SshKeyPair {
    private final SshPrivateKey mPrivateKey;
    private final SshPublicKey mPublicKey;

    public SshKeyPair(SshPrivateKey privateKey, SshPublicKey publicKey) {
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    public SshPrivateKey getPrivateKey() {
        return mPrivateKey;
    }

    public SshPublicKey getPublicKey() {
        return mPublicKey;
    }
}
