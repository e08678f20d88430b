// Stand-in for the host class com.tibco.ae.designerapi.forms.ConfigFormValidator.
package com.tibco.ae.designerapi.forms;

public class ConfigFormValidator {
}
