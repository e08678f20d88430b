// Stand-in for the host class com.tibco.ae.processapi.BasicEventSourceResource.
package com.tibco.ae.processapi;

public class BasicEventSourceResource {
}
