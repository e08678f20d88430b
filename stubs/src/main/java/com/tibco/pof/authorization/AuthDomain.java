// Stand-in for the host class com.tibco.pof.authorization.AuthDomain.
package com.tibco.pof.authorization;

public class AuthDomain {
}
