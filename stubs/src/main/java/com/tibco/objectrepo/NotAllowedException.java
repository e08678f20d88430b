// Stand-in for the design-time repository's com.tibco.objectrepo.NotAllowedException.
package com.tibco.objectrepo;

public class NotAllowedException extends ObjectRepoException {
    public NotAllowedException(String msg) {
        super(msg);
    }
}
