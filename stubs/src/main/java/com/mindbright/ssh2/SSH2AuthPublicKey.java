// Stand-in for MindTerm's SSH2AuthPublicKey (not on Maven Central): the "publickey" method, signing with a prepared signature.
package com.mindbright.ssh2;

public class SSH2AuthPublicKey implements SSH2AuthModule {
    private final SSH2Signature mSignature;

    public SSH2AuthPublicKey(SSH2Signature signature, boolean test) {
        mSignature = signature;
    }

    public String getMethod() {
        return "publickey";
    }

    SSH2Signature getSignature() {
        return mSignature;
    }
}
