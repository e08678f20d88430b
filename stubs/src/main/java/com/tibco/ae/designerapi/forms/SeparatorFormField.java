// Stand-in for the designer's com.tibco.ae.designerapi.forms.SeparatorFormField: a separating line with an optional title.
package com.tibco.ae.designerapi.forms;

public class SeparatorFormField extends ConfigFormField {
    public SeparatorFormField(String title) {
        super("", title);
    }
}
