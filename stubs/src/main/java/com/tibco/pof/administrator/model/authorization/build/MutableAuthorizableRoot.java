// Stand-in for the host class com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot.
package com.tibco.pof.administrator.model.authorization.build;

public class MutableAuthorizableRoot {
}
