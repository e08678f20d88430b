// Stand-in for the host class com.tibco.bw.design.util.PropertyTypeQnameConstants.
package com.tibco.bw.design.util;

public class PropertyTypeQnameConstants {
}
