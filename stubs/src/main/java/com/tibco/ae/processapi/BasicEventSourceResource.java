// Stand-in for the designer's com.tibco.ae.processapi.BasicEventSourceResource: the starter of a process.
package com.tibco.ae.processapi;

public class BasicEventSourceResource extends BWResource {
}
