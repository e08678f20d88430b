// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCOperationInfo.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCOperationInfo {
}
