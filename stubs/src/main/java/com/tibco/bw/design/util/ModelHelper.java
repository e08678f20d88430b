// Stand-in for the host class com.tibco.bw.design.util.ModelHelper.
package com.tibco.bw.design.util;

public class ModelHelper {
}
