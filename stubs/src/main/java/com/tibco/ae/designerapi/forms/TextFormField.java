// Stand-in for the host class com.tibco.ae.designerapi.forms.TextFormField.
package com.tibco.ae.designerapi.forms;

public class TextFormField {
}
