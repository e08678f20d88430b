// Stand-in for the host class com.tibco.pof.authorization.AuthorizationDomain.
package com.tibco.pof.authorization;

public class AuthorizationDomain {
}
