// Stand-in for the design-time repository's com.tibco.objectrepo.NotFoundException.
package com.tibco.objectrepo;

public class NotFoundException extends ObjectRepoException {
    public NotFoundException(String msg) {
        super(msg);
    }
}
