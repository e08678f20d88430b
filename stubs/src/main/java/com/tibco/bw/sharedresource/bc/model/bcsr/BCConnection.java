// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCConnection {
}
