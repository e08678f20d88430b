// Stand-in for the designer's com.tibco.ae.designerapi.forms.TextAreaFormField: a text field of several lines.
package com.tibco.ae.designerapi.forms;

public class TextAreaFormField extends ConfigFormField {
    private final int mRows;

    public TextAreaFormField(String property, String label, int rows) {
        super(property, label);
        mRows = rows;
    }

    public int getRows() {
        return mRows;
    }
}
