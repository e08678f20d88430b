// Stand-in for the host class com.tibco.plugin.share.java.JavaObjectConverter.
package com.tibco.plugin.share.java;

public class JavaObjectConverter {
}
