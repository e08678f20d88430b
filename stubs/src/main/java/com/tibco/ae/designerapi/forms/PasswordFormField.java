// Stand-in for the host class com.tibco.ae.designerapi.forms.PasswordFormField.
package com.tibco.ae.designerapi.forms;

public class PasswordFormField {
}
