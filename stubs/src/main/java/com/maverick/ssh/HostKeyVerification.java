// Stand-in for the Maverick SSH library's HostKeyVerification (commercial, not on Maven Central): judges the key a host presents.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {
    boolean verifyHost(String host, SshPublicKey key) throws SshException;
}
