// Stand-in for the host class com.tibco.pof.authorization.Authorizable.
package com.tibco.pof.authorization;

public class Authorizable {
}
