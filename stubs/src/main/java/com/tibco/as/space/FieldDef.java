// Stand-in for the host class com.tibco.as.space.FieldDef.
package com.tibco.as.space;

public class FieldDef {
}
