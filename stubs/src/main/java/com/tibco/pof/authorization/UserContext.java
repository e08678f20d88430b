// Stand-in for the host class com.tibco.pof.authorization.UserContext.
package com.tibco.pof.authorization;

public class UserContext {
}
