// Stand-in for the host class com.tibco.ae.designerapi.forms.StaticTextFormField.
package com.tibco.ae.designerapi.forms;

public class StaticTextFormField {
}
