// Stand-in for the designer's com.tibco.ae.designerapi.forms.CheckBoxFormField: a check box; its value is "true" or "false".
package com.tibco.ae.designerapi.forms;

public class CheckBoxFormField extends ConfigFormField {
    public CheckBoxFormField(String property, String label) {
        this(property, label, false);
    }

    public CheckBoxFormField(String property, String label, boolean selected) {
        super(property, label);
        setSelected(selected);
    }

    public boolean isSelected() {
        Object v = getValue();
        return v != null && Boolean.valueOf(v.toString()).booleanValue();
    }

    public void setSelected(boolean selected) {
        setValue(String.valueOf(selected));
    }
}
