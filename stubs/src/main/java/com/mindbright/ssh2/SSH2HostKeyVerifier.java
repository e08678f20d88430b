// Stand-in for MindTerm's SSH2HostKeyVerifier (not on Maven Central): compares host keys.
package com.mindbright.ssh2;

import java.security.PublicKey;
import java.util.Arrays;

public class SSH2HostKeyVerifier {

    /**
     * True when both keys are present and have the same algorithm and encoding.
     */
    public static boolean comparePublicKeys(PublicKey a, PublicKey b) {
        return a != null && b != null && a.getAlgorithm().equals(b.getAlgorithm())
                && Arrays.equals(a.getEncoded(), b.getEncoded());
    }
}
