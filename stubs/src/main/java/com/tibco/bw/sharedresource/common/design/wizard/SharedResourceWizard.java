// Stand-in for the host class com.tibco.bw.sharedresource.common.design.wizard.SharedResourceWizard.
package com.tibco.bw.sharedresource.common.design.wizard;

public class SharedResourceWizard {
}
