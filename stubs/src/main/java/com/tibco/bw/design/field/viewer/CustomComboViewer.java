// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.field.viewer.CustomComboViewer: a read-only combo box viewer.
package com.tibco.bw.design.field.viewer;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CustomComboViewer extends ComboViewer {
    public CustomComboViewer(Composite parent) {
        super(parent, SWT.READ_ONLY | SWT.BORDER);
    }
}
