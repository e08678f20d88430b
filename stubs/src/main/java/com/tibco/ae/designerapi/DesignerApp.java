// Stand-in for the designer's com.tibco.ae.designerapi.DesignerApp: the running designer application.
package com.tibco.ae.designerapi;

public class DesignerApp {
}
