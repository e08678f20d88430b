// Stand-in for the Maverick SSH library's SshPrivateKeyFile (commercial, not on Maven Central): a formatted private key file.
package com.sshtools.publickey;

public class SshPrivateKeyFile {
    private final byte[] mFormatted;

    SshPrivateKeyFile(byte[] formatted) {
        mFormatted = formatted;
    }

    public byte[] getFormattedKey() {
        return mFormatted;
    }
}
