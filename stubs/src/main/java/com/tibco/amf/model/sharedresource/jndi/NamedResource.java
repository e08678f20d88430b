// Stand-in for the host class com.tibco.amf.model.sharedresource.jndi.NamedResource.
package com.tibco.amf.model.sharedresource.jndi;

public class NamedResource {
}
