// Stand-in for the host class com.tibco.sdk.tools.MFileSink.
package com.tibco.sdk.tools;

public class MFileSink {
}
