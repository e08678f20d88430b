// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.field.PasswordField: a password text box.
package com.tibco.bw.design.field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class PasswordField extends Composite {
    private final Text mText;

    public PasswordField(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        mText = new Text(this, SWT.BORDER | SWT.PASSWORD);
    }

    public Text getText() {
        return mText;
    }
}
