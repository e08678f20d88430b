// Stand-in for the designer's com.tibco.ae.designerapi.forms.ChoiceFormField: a choice among shown strings, each standing for a stored value.
package com.tibco.ae.designerapi.forms;

public class ChoiceFormField extends ConfigFormField {
    private Object[] mChoices = new Object[0];
    private Object[] mValues = new Object[0];
    private boolean mEditable;

    public ChoiceFormField(String property, String label, Object[] choices, Object[] values) {
        super(property, label);
        if (choices != null) {
            setChoicesAndValues(choices, values != null ? values : choices);
        }
    }

    public ChoiceFormField(String property, String label, String[] choices, boolean editable) {
        super(property, label);
        mEditable = editable;
        if (choices != null) {
            setChoices(choices);
        }
    }

    public void setChoices(Object[] choices) {
        setChoicesAndValues(choices, choices);
    }

    public void setChoicesAndValues(Object[] choices, Object[] values) {
        mChoices = choices == null ? new Object[0] : choices.clone();
        mValues = values == null ? new Object[0] : values.clone();
    }

    public Object[] getValues() {
        return mValues;
    }

    public Object[] getChoices() {
        return mChoices;
    }

    /** The index of the current value among the values, -1 when it is none of them. */
    public int getSelectedIndex() {
        Object v = getValue();
        for (int i = 0; v != null && i < mValues.length; i++) {
            if (v.equals(mValues[i]) || v.toString().equals(String.valueOf(mValues[i]))) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedIndex(int i) {
        setValue(i >= 0 && i < mValues.length ? mValues[i] : null);
    }
}
