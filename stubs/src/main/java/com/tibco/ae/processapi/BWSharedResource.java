// Stand-in for the host class com.tibco.ae.processapi.BWSharedResource.
package com.tibco.ae.processapi;

public class BWSharedResource {
}
