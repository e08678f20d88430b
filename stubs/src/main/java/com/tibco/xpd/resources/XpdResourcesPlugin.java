// Stand-in for the host class com.tibco.xpd.resources.XpdResourcesPlugin.
package com.tibco.xpd.resources;

public class XpdResourcesPlugin {
}
