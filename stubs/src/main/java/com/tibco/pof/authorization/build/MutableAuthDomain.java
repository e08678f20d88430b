// Stand-in for the host class com.tibco.pof.authorization.build.MutableAuthDomain.
package com.tibco.pof.authorization.build;

public class MutableAuthDomain {
}
