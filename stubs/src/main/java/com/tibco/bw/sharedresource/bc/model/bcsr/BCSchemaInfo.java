// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCSchemaInfo.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCSchemaInfo {
}
