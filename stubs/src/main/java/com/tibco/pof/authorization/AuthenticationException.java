// Stand-in for the administration server's com.tibco.pof.authorization.AuthenticationException: a user could not be authenticated.
package com.tibco.pof.authorization;

public class AuthenticationException extends Exception {
    public AuthenticationException(String msg) {
        super(msg);
    }
}
