// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCSchemaInfo: the root element and schema of an operation message.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.ecore.EObject;

public interface BCSchemaInfo extends EObject {
    String getSchemaName();

    void setSchemaName(String value);

    String getRootElementName();

    void setRootElementName(String value);

    String getSchemaNamespace();

    void setSchemaNamespace(String value);

    String getValidationType();

    void setValidationType(String value);
}
