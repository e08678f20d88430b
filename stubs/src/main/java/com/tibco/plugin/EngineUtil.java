// Stand-in for the host class com.tibco.plugin.EngineUtil.
package com.tibco.plugin;

public class EngineUtil {
}
