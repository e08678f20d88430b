// Stand-in for the host class com.tibco.pof.authorization.PasswordCredential.
package com.tibco.pof.authorization;

public class PasswordCredential {
}
