// Stand-in for the host class com.tibco.bw.sharedresource.bc.model.helper.Messages.
package com.tibco.bw.sharedresource.bc.model.helper;

public class Messages {
}
