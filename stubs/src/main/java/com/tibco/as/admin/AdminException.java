// Stand-in for the host class com.tibco.as.admin.AdminException.
package com.tibco.as.admin;

public class AdminException extends Exception {
}
