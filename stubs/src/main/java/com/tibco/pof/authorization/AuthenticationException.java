// Stand-in for the host class com.tibco.pof.authorization.AuthenticationException.
package com.tibco.pof.authorization;

public class AuthenticationException extends Exception {
}
