// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BcsrFactory.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BcsrFactory {
}
