// Stand-in for the host class com.tibco.as.space.ASCommon.
package com.tibco.as.space;

public class ASCommon {
}
