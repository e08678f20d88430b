// Stand-in for the host class com.tibco.as.space.Member.
package com.tibco.as.space;

public class Member {
}
