// Stand-in for the host class com.tibco.as.space.ASException.
package com.tibco.as.space;

public class ASException extends Exception {
}
