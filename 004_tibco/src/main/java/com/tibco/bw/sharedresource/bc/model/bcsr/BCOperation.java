// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCOperation: an imported gateway operation.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.ecore.EObject;

public interface BCOperation extends EObject {
    String getName();

    void setName(String value);
}
