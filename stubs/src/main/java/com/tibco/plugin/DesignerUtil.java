// Stand-in for the host class com.tibco.plugin.DesignerUtil.
package com.tibco.plugin;

public class DesignerUtil {
}
