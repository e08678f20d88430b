// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCOperation.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCOperation {
}
