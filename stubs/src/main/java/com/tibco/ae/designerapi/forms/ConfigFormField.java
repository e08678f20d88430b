// Stand-in for the host class com.tibco.ae.designerapi.forms.ConfigFormField.
package com.tibco.ae.designerapi.forms;

public class ConfigFormField {
}
