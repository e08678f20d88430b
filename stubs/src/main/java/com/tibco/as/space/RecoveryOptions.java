// Stand-in for the host class com.tibco.as.space.RecoveryOptions.
package com.tibco.as.space;

public class RecoveryOptions {
}
