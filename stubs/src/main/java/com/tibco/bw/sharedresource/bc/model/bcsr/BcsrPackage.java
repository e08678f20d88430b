// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BcsrPackage {
}
