// Stand-in for the host class com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceFormPage.
package com.tibco.bw.sharedresource.common.design.sr;

public class AbstractBWSharedResourceFormPage {
}
