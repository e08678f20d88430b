// Stand-in for the host class com.tibco.as.admin.Admin.
package com.tibco.as.admin;

public class Admin {
}
