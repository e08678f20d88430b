// Stand-in for the host class com.tibco.ae.designerapi.forms.FieldChangeListener.
package com.tibco.ae.designerapi.forms;

public interface FieldChangeListener {
}
