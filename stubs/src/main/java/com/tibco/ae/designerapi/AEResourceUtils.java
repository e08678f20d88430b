// Stand-in for the host class com.tibco.ae.designerapi.AEResourceUtils.
package com.tibco.ae.designerapi;

public class AEResourceUtils {
}
