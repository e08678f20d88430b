// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.field.BWFieldFactory: creates the widgets of shared resource editors.
package com.tibco.bw.design.field;

import com.tibco.bw.design.field.viewer.CustomComboViewer;

import javax.xml.namespace.QName;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class BWFieldFactory {
    private static final BWFieldFactory sInstance = new BWFieldFactory();

    public static BWFieldFactory getInstance() {
        return sInstance;
    }

    public Text createTextBox(Composite parent) {
        return new Text(parent, SWT.BORDER | SWT.SINGLE);
    }

    public Button createCheckBox(Composite parent) {
        return new Button(parent, SWT.CHECK);
    }

    public Button createButton(Composite parent, String text, String tooltip, Image image) {
        Button b = new Button(parent, SWT.PUSH);
        b.setText(text);
        b.setToolTipText(tooltip);
        if (image != null) {
            b.setImage(image);
        }
        return b;
    }

    /** A label; a required field's label ends with "*". */
    public Label createLabel(Composite parent, String text, boolean required) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(required ? text + "*" : text);
        return l;
    }

    public PasswordField createPasswordField(Composite parent) {
        return new PasswordField(parent, SWT.NONE);
    }

    public Spinner createSpinner(Composite parent, int min, int max) {
        Spinner s = new Spinner(parent, SWT.BORDER);
        s.setMinimum(min);
        s.setMaximum(max);
        return s;
    }

    public CustomComboViewer createComboViewer(Composite parent) {
        return new CustomComboViewer(parent);
    }

    public TableField createTableField(Composite parent, String[] columns) {
        return new TableField(parent, columns);
    }

    public SRAttributeBindingField createSRAttributeBindingField(Composite parent, Control control, QName type) {
        return new SRAttributeBindingField(control, type);
    }
}
