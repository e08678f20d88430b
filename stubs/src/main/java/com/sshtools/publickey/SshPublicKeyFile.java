// Stand-in for the Maverick SSH library's SshPublicKeyFile (commercial, not on Maven Central): a formatted public key file.
package com.sshtools.publickey;

public class SshPublicKeyFile {
    private final byte[] mFormatted;

    SshPublicKeyFile(byte[] formatted) {
        mFormatted = formatted;
    }

    public byte[] getFormattedKey() {
        return mFormatted;
    }
}
