// Stand-in for the host class com.tibco.ae.designerapi.DesignerError.
package com.tibco.ae.designerapi;

public class DesignerError {
}
