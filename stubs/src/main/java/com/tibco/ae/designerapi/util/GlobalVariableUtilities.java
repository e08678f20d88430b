// Stand-in for the host class com.tibco.ae.designerapi.util.GlobalVariableUtilities.
package com.tibco.ae.designerapi.util;

public class GlobalVariableUtilities {
}
