// Stand-in for the host class com.tibco.ae.designerapi.ui.DesignerTool.
package com.tibco.ae.designerapi.ui;

public interface DesignerTool {
}
