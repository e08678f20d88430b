// Stand-in for the designer's com.tibco.ae.designerapi.forms.TextFormField: a one-line text field; never filled in, it holds the empty text.
package com.tibco.ae.designerapi.forms;

public class TextFormField extends ConfigFormField {
    public TextFormField(String property, String label) {
        super(property, label);
    }

    public Object getValue() {
        Object v = super.getValue();
        return v == null ? "" : v;
    }
}
