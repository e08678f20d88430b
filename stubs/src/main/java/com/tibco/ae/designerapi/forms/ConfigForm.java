// Stand-in for the host class com.tibco.ae.designerapi.forms.ConfigForm.
package com.tibco.ae.designerapi.forms;

public class ConfigForm {
}
