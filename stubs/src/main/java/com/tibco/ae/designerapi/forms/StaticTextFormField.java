// Stand-in for the designer's com.tibco.ae.designerapi.forms.StaticTextFormField: a text shown on the form, not edited.
package com.tibco.ae.designerapi.forms;

public class StaticTextFormField extends ConfigFormField {
    public StaticTextFormField(String property, String label, String text) {
        super(property, label);
        setValue(text);
    }

    public void setText(String text) {
        setValue(text);
    }

    public StaticTextFormField(String property, String text, int size) {
        super(property, "");
        setValue(text);
    }
}
