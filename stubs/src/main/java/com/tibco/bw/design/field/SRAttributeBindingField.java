// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.field.SRAttributeBindingField: a field of a shared resource editor bound to one attribute, with the XML type of its value.
package com.tibco.bw.design.field;

import javax.xml.namespace.QName;

import org.eclipse.swt.widgets.Control;

public class SRAttributeBindingField {
    private final Control mControl;
    private final QName mType;

    public SRAttributeBindingField(Control control, QName type) {
        mControl = control;
        mType = type;
    }

    public Control getControl() {
        return mControl;
    }

    public QName getType() {
        return mType;
    }

    public Object getLayoutData() {
        return mControl.getLayoutData();
    }
}
