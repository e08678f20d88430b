// Stand-in for the host class com.tibco.ae.tools.designer.WindowTracker.
package com.tibco.ae.tools.designer;

public class WindowTracker {
}
