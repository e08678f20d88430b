// Stand-in for the host class com.tibco.ae.designerapi.forms.ReferenceURIFormField.
package com.tibco.ae.designerapi.forms;

public class ReferenceURIFormField {
}
