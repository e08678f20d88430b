// Stand-in for the designer's com.tibco.ae.designerapi.forms.NumberFormField: a whole-number field with bounds.
package com.tibco.ae.designerapi.forms;

public class NumberFormField extends ConfigFormField {
    private final long mMin;
    private final long mMax;

    public NumberFormField(String property, String label, long min, long max, int columns) {
        super(property, label);
        mMin = min;
        mMax = max;
    }

    public long getMinimum() {
        return mMin;
    }

    public long getMaximum() {
        return mMax;
    }
}
