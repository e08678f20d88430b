// Stand-in for the host class com.tibco.ae.designerapi.forms.FieldChangeEvent.
package com.tibco.ae.designerapi.forms;

public class FieldChangeEvent {
}
