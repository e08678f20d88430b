// Stand-in for the administration server's com.tibco.administrator.EntityAdapter: only its EntityException, the error of an entity's consistency check.
package com.tibco.administrator;

public class EntityAdapter {
    public static class EntityException extends Exception {
        public EntityException(String msg) {
            super(msg);
        }
    }
}
