// Stand-in for the host class com.tibco.ae.processapi.BWResource.
package com.tibco.ae.processapi;

public class BWResource {
}
