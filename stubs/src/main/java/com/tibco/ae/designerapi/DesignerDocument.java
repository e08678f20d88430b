// Stand-in for the host class com.tibco.ae.designerapi.DesignerDocument.
package com.tibco.ae.designerapi;

public class DesignerDocument {
}
