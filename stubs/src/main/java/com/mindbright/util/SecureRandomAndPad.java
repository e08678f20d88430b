// Stand-in for MindTerm's SecureRandomAndPad (not on Maven Central): the random source handed to a transport.
package com.mindbright.util;

import java.security.SecureRandom;

public class SecureRandomAndPad extends SecureRandom {
    private static final long serialVersionUID = 1L;
}
