// Stand-in for the host class com.tibco.ae.designerapi.forms.ButtonFormField.
package com.tibco.ae.designerapi.forms;

public class ButtonFormField {
}
