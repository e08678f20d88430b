// Stand-in for the host class com.tibco.bw.sharedresource.common.design.forms.AbstractSREditor.
package com.tibco.bw.sharedresource.common.design.forms;

public class AbstractSREditor {
}
