// Stand-in for the designer's com.tibco.ae.designerapi.forms.ConfigForm: the configuration form of a resource: its fields and the listeners of their changes.
package com.tibco.ae.designerapi.forms;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.ContentException;
import com.tibco.ae.designerapi.ui.NamedView;

import java.util.ArrayList;
import java.util.List;

public class ConfigForm extends NamedView {
    private final List mFields = new ArrayList();
    private final List mListeners = new ArrayList();
    private ConfigFormValidator mValidator;
    private AEResource mShown;

    public ConfigForm() {
    }

    public ConfigForm(String name) {
        super(name);
    }

    public synchronized void addField(ConfigFormField f) {
        mFields.add(f);
        f.setForm(this);
    }

    public synchronized void removeField(ConfigFormField f) {
        if (mFields.remove(f)) {
            f.setForm(null);
        }
    }

    public synchronized ConfigFormField getFieldForProperty(String property) {
        for (int i = 0; i < mFields.size(); i++) {
            ConfigFormField f = (ConfigFormField) mFields.get(i);
            if (property.equals(f.getPropertyName())) {
                return f;
            }
        }
        return null;
    }

    public synchronized ConfigFormField[] getFields() {
        return (ConfigFormField[]) mFields.toArray(new ConfigFormField[mFields.size()]);
    }

    public void addFieldChangeListener(FieldChangeListener l) {
        addFieldChangeListener(null, l);
    }

    /** Listens to the changes of one property (of all with null). */
    public synchronized void addFieldChangeListener(String property, FieldChangeListener l) {
        mListeners.add(new Object[] {property, l});
    }

    public void removeFieldChangeListener(FieldChangeListener l) {
        removeFieldChangeListener(null, l);
    }

    public synchronized void removeFieldChangeListener(String property, FieldChangeListener l) {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            Object[] e = (Object[]) mListeners.get(i);
            if (e[1] == l && (property == null ? e[0] == null : property.equals(e[0]))) {
                mListeners.remove(i);
            }
        }
    }

    public void fireFieldChanged(FieldChangeEvent evt) {
        List ls;
        synchronized (this) {
            ls = new ArrayList(mListeners);
        }
        for (int i = 0; i < ls.size(); i++) {
            Object[] e = (Object[]) ls.get(i);
            if (e[0] == null || e[0].equals(evt.getPropertyName())) {
                ((FieldChangeListener) e[1]).fieldChanged(evt);
            }
        }
    }

    /** What the designer does when it shows the form in the resource's editor: each field shows the resource's value and gives it the user's edits. */
    public void show(AEResource res) {
        ConfigFormField[] fields = getFields();
        for (int i = 0; i < fields.length; i++) {
            String p = fields[i].getPropertyName();
            if (p != null && res.getValue(p) != null) {
                fields[i].show(res.getValue(p));
            }
        }
        mShown = res;
    }

    /** An edit of the field: the resource shown takes it. */
    void apply(ConfigFormField f, Object value) {
        if (mShown != null && f.getPropertyName() != null && f.getPropertyName().length() > 0) {
            try {
                mShown.setValue(f.getPropertyName(), value == null ? "" : value.toString());
            } catch (ContentException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    public void setConfigFormValidator(ConfigFormValidator v) {
        mValidator = v;
    }

    /** The errors the validator finds in the form (none without one). */
    public List validate() {
        return mValidator == null ? new ArrayList() : mValidator.validateForm(this);
    }
}
