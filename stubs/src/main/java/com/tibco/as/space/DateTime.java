// Stand-in for the host class com.tibco.as.space.DateTime.
package com.tibco.as.space;

public class DateTime {
}
