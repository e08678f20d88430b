// Stand-in for the designer's com.tibco.ae.designerapi.forms.TextFormField: a one-line text field.
package com.tibco.ae.designerapi.forms;

public class TextFormField extends ConfigFormField {
    public TextFormField(String property, String label) {
        super(property, label);
    }
}
