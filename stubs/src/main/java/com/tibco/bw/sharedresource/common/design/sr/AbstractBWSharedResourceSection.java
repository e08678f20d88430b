// Stand-in for the host class com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceSection.
package com.tibco.bw.sharedresource.common.design.sr;

public class AbstractBWSharedResourceSection {
}
