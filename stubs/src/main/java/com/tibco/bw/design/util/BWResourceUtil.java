// Stand-in for the host class com.tibco.bw.design.util.BWResourceUtil.
package com.tibco.bw.design.util;

public class BWResourceUtil {
}
