// Stand-in for the host class com.tibco.ae.designerapi.forms.TextAreaFormField.
package com.tibco.ae.designerapi.forms;

public class TextAreaFormField {
}
