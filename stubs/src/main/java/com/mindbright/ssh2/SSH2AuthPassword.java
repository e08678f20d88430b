// Stand-in for MindTerm's SSH2AuthPassword (not on Maven Central): the "password" method.
package com.mindbright.ssh2;

public class SSH2AuthPassword implements SSH2AuthModule {
    private final String mPassword;

    public SSH2AuthPassword(String password) {
        mPassword = password;
    }

    public String getMethod() {
        return "password";
    }

    String getPassword() {
        return mPassword;
    }
}
