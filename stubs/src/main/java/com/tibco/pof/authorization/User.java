// Stand-in for the administration server's com.tibco.pof.authorization.User: a user of the administration domain.
package com.tibco.pof.authorization;

import java.util.Arrays;

public class User {
    private final String mName;
    private char[] mPassword;

    public User(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPassword(char[] password) {
        mPassword = password.clone();
    }

    public char[] getPassword() {
        return mPassword;
    }

    boolean checkPassword(char[] password) {
        return mPassword != null && Arrays.equals(mPassword, password);
    }

    public String toString() {
        return mName;
    }
}
