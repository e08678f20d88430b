// Stand-in for the administration server's com.tibco.pof.authorization.UserContext: a user's sign-in to the domain; authenticated when the domain holds that user with that password.
package com.tibco.pof.authorization;

public class UserContext {
    private final String mUser;
    private final PasswordCredential mCredential;

    public UserContext(String user, PasswordCredential credential) {
        mUser = user;
        mCredential = credential;
    }

    public String getUserName() {
        return mUser;
    }

    public boolean isAuthenticated() throws AuthenticationException {
        User u = AuthorizationDomain.instance().getUserByName(mUser);
        return u != null && mCredential != null && u.checkPassword(mCredential.getPassword());
    }
}
