// Stand-in for the designer's com.tibco.ae.designerapi.forms.ButtonFormField: a button; pressing it calls the resource's buttonPressed with its property.
package com.tibco.ae.designerapi.forms;

public class ButtonFormField extends ConfigFormField {
    private final boolean mLabelLeft;
    private final String mText;

    public ButtonFormField(String label, boolean labelLeft, String text, String property) {
        super(property, label);
        mLabelLeft = labelLeft;
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
