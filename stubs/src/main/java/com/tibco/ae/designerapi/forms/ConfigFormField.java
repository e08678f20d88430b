// Stand-in for the designer's com.tibco.ae.designerapi.forms.ConfigFormField: a field of a configuration form, bound to a resource property; it follows that property's changes as edits.
package com.tibco.ae.designerapi.forms;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ConfigFormField implements PropertyChangeListener {
    private final String mProperty;
    private final String mLabel;
    private Object mValue;
    private ConfigForm mForm;
    private boolean mVisible = true;
    private boolean mEnabled = true;
    private boolean mRequired;
    private boolean mReadOnly;
    private boolean mIgnoreWhenHidden;
    private boolean mApplyWhenHidden;
    private boolean mGVarButton = true;

    public ConfigFormField(String property, String label) {
        mProperty = property;
        mLabel = label;
    }

    public String getPropertyName() {
        return mProperty;
    }

    public String getLabel() {
        return mLabel;
    }

    void setForm(ConfigForm form) {
        mForm = form;
    }

    public Object getValue() {
        return mValue;
    }

    /** Sets the value; when it differs from the old one, the resource the form shows takes it and the form's listeners are told. */
    public void setValue(Object value) {
        Object old = mValue;
        mValue = value;
        if (mForm != null && (old == null ? value != null : !old.equals(value))) {
            mForm.apply(this, value);
            mForm.fireFieldChanged(new FieldChangeEvent(this, mProperty, old, value));
        }
    }

    public void clear() {
        setValue(null);
    }

    /** The resource's property changed: the field takes its value as an edit would. */
    public void propertyChange(PropertyChangeEvent evt) {
        if (mProperty.equals(evt.getPropertyName())) {
            setValue(evt.getNewValue());
        }
    }

    /** Shows the value, as the designer does when it opens the form. */
    void show(Object value) {
        mValue = value;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setIgnoreWhenHidden(boolean ignore) {
        mIgnoreWhenHidden = ignore;
    }

    public void setApplyWhenHidden(boolean apply) {
        mApplyWhenHidden = apply;
    }

    /** Whether the value is kept when the field is hidden. */
    public boolean isApplied() {
        return mVisible || mApplyWhenHidden && !mIgnoreWhenHidden;
    }

    public void setGVarModeToggleButtonVisible(boolean visible) {
        mGVarButton = visible;
    }

    /** Whether the value is a global-variable reference (%%name%%) rather than a literal. */
    public boolean inGVarMode() {
        return mValue instanceof String && ((String) mValue).startsWith("%%");
    }
}
