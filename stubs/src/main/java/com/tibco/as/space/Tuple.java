// Stand-in for the host class com.tibco.as.space.Tuple.
package com.tibco.as.space;

public class Tuple {
}
