// Stand-in for the host class com.tibco.as.space.Metaspace.
package com.tibco.as.space;

public class Metaspace {
}
