// Stand-in for the host class com.tibco.pof.authorization.ACL.
package com.tibco.pof.authorization;

public class ACL {
}
