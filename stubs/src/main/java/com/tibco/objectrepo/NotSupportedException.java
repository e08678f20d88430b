// Stand-in for the design-time repository's com.tibco.objectrepo.NotSupportedException.
package com.tibco.objectrepo;

public class NotSupportedException extends ObjectRepoException {
    public NotSupportedException(String msg) {
        super(msg);
    }
}
