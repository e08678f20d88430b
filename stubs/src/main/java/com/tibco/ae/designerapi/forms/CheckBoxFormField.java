// Stand-in for the host class com.tibco.ae.designerapi.forms.CheckBoxFormField.
package com.tibco.ae.designerapi.forms;

public class CheckBoxFormField {
}
