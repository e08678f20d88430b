// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCSchema: a schema imported from the gateway.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.ecore.EObject;

public interface BCSchema extends EObject {
    String getName();

    void setName(String value);

    String getContent();

    void setContent(String value);

    boolean isCompressed();

    void setCompressed(boolean value);

    boolean isParseSchema();

    void setParseSchema(boolean value);
}
