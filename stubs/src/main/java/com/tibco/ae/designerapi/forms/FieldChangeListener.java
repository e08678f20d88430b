// Stand-in for the designer's com.tibco.ae.designerapi.forms.FieldChangeListener: told when a form field changes.
package com.tibco.ae.designerapi.forms;

public interface FieldChangeListener {
    void fieldChanged(FieldChangeEvent evt);
}
