// Stand-in for the designer's window manager of a designer document (what getWindowManager returns): holds the editor's view group.
package com.tibco.ae.designerapi.ui;

public class WindowManager {
    private final NamedViewGroup mGroup = new NamedViewGroup();

    public NamedViewGroup getConfigViewGroup() {
        return mGroup;
    }
}
