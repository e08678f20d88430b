// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCAEInfo.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCAEInfo {
}
