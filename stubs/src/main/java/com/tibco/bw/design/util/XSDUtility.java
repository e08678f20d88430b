// Stand-in for the host class com.tibco.bw.design.util.XSDUtility.
package com.tibco.bw.design.util;

public class XSDUtility {
}
