// Stand-in for the host class com.tibco.xpd.resources.WorkingCopy.
package com.tibco.xpd.resources;

public class WorkingCopy {
}
