// Stand-in for the designer's com.tibco.ae.designerapi.ui.DesignerTool: a tool that a palette adds to the designer's menus.
package com.tibco.ae.designerapi.ui;

import com.tibco.ae.designerapi.DesignerDocument;

import javax.swing.JMenuItem;

public interface DesignerTool {
    void initialize(DesignerDocument document);

    void cleanup(DesignerDocument document);

    void dispose();

    JMenuItem getMenuItem(DesignerDocument document);

    JMenuItem getResourcePopupMenuItem(DesignerDocument document);

    String getName();
}
