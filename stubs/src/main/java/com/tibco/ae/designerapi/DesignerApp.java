// Stand-in for the host class com.tibco.ae.designerapi.DesignerApp.
package com.tibco.ae.designerapi;

public class DesignerApp {
}
