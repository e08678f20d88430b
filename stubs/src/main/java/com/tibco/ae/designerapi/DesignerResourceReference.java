// Stand-in for the host class com.tibco.ae.designerapi.DesignerResourceReference.
package com.tibco.ae.designerapi;

public class DesignerResourceReference {
}
