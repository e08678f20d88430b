// Stand-in for the process designer's (Eclipse) com.tibco.amf.model.sharedresource.jndi.NamedResource: the root of a shared resource file: its name and configuration object.
package com.tibco.amf.model.sharedresource.jndi;

import org.eclipse.emf.ecore.EObject;

public interface NamedResource extends EObject {
    String getName();

    EObject getConfiguration();
}
