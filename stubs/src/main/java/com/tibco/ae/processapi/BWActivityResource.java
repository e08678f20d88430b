// Stand-in for the host class com.tibco.ae.processapi.BWActivityResource.
package com.tibco.ae.processapi;

public class BWActivityResource {
}
