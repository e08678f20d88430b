// Stand-in for the host class com.tibco.ae.designerapi.DesignerFolder.
package com.tibco.ae.designerapi;

public class DesignerFolder {
}
