// Stand-in for the designer's com.tibco.ae.processapi.BWSharedResource: a shared resource (configuration used by many processes).
package com.tibco.ae.processapi;

public class BWSharedResource extends BWResource {
}
