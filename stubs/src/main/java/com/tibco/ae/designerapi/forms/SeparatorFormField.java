// Stand-in for the host class com.tibco.ae.designerapi.forms.SeparatorFormField.
package com.tibco.ae.designerapi.forms;

public class SeparatorFormField {
}
