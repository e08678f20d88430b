// Stand-in for the administration server's com.tibco.pof.authorization.PasswordCredential: the password a user signs in with.
package com.tibco.pof.authorization;

public class PasswordCredential {
    private final char[] mPassword;

    public PasswordCredential(char[] password) {
        mPassword = password.clone();
    }

    char[] getPassword() {
        return mPassword;
    }
}
