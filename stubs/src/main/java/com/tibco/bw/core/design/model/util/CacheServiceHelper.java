// Stand-in for the host class com.tibco.bw.core.design.model.util.CacheServiceHelper.
package com.tibco.bw.core.design.model.util;

public class CacheServiceHelper {
}
