// Stand-in for the designer's com.tibco.ae.designerapi.forms.FieldChangeEvent: a field of a configuration form changed its value.
package com.tibco.ae.designerapi.forms;

public class FieldChangeEvent {
    private static long sIds;

    private final Object mSource;
    private final String mProperty;
    private final Object mOldValue;
    private final Object mNewValue;
    private final Long mPropagationId;

    public FieldChangeEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        mSource = source;
        mProperty = propertyName;
        mOldValue = oldValue;
        mNewValue = newValue;
        synchronized (FieldChangeEvent.class) {
            mPropagationId = new Long(++sIds);
        }
    }

    public Object getSource() {
        return mSource;
    }

    public String getPropertyName() {
        return mProperty;
    }

    public Object getOldValue() {
        return mOldValue;
    }

    public Object getNewValue() {
        return mNewValue;
    }

    /** Identifies the user action the change came from. */
    public Object getPropagationId() {
        return mPropagationId;
    }
}
