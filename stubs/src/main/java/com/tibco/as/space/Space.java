// Stand-in for the host class com.tibco.as.space.Space.
package com.tibco.as.space;

public class Space {
}
