// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.helper.BCConstants.
package com.tibco.bw.sharedresource.bc.model.helper;

public class BCConstants {
}
