// Stand-in for the host class com.tibco.ae.designerapi.forms.ChoiceFormField.
package com.tibco.ae.designerapi.forms;

public class ChoiceFormField {
}
