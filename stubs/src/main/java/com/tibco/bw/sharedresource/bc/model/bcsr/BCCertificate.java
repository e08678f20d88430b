// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.bcsr.BCCertificate.
package com.tibco.bw.sharedresource.bc.model.bcsr;

public class BCCertificate {
}
