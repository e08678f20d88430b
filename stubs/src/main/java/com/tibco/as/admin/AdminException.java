// Stand-in for the data grid's com.tibco.as.admin.AdminException: an error of an administrative command.
package com.tibco.as.admin;

public class AdminException extends Exception {
    public AdminException(String msg) {
        super(msg);
    }

    public AdminException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
