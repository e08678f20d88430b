// Stand-in for the designer's com.tibco.ae.designerapi.forms.ChoiceButtonFormField: a button that opens a list to choose a value from.
package com.tibco.ae.designerapi.forms;

public class ChoiceButtonFormField {
    private String mValue;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
