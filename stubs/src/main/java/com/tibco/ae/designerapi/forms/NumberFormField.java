// Stand-in for the host class com.tibco.ae.designerapi.forms.NumberFormField.
package com.tibco.ae.designerapi.forms;

public class NumberFormField {
}
