// Stand-in for MindTerm's Crypto factory (not on Maven Central): hands out the random source.
package com.mindbright.util;

public class Crypto {

    public static SecureRandomAndPad getSecureRandomAndPad() {
        return new SecureRandomAndPad();
    }
}
