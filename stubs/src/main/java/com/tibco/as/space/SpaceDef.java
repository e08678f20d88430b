// Stand-in for the host class com.tibco.as.space.SpaceDef.
package com.tibco.as.space;

public class SpaceDef {
}
