// Stand-in for the design-time repository's com.tibco.objectrepo.ObjectRepoException.
package com.tibco.objectrepo;

public class ObjectRepoException extends Exception {
    public ObjectRepoException(String msg) {
        super(msg);
    }

    public ObjectRepoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
