// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCSchema.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCSchema {
}
