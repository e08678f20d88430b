// Stand-in for the host class com.tibco.ae.designerapi.forms.FileFormField.
package com.tibco.ae.designerapi.forms;

public class FileFormField {
}
