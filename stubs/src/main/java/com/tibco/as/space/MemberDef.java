// Stand-in for the host class com.tibco.as.space.MemberDef.
package com.tibco.as.space;

public class MemberDef {
}
