// Stand-in for the host class com.tibco.sdk.tools.MTrace.
package com.tibco.sdk.tools;

public class MTrace {
}
