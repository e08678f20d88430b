// Stand-in for the host class com.tibco.ae.designerapi.forms.ChoiceButtonFormField.
package com.tibco.ae.designerapi.forms;

public class ChoiceButtonFormField {
}
