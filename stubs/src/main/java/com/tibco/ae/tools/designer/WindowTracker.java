// Stand-in for the designer's com.tibco.ae.tools.designer.WindowTracker: the window dialogs are shown over.
package com.tibco.ae.tools.designer;

import java.awt.Component;

public final class WindowTracker {
    private static Component sParent;

    private WindowTracker() {
    }

    /** The designer's main window; null (dialogs centred on the screen) when none is set. */
    public static synchronized Component getDialogParent() {
        return sParent;
    }

    public static synchronized void setDialogParent(Component c) {
        sParent = c;
    }
}
