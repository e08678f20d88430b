// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCOperationInfo: a gateway operation and its input and output schemas.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface BCOperationInfo extends EObject {
    String getName();

    void setName(String value);

    boolean isNotify();

    void setNotify(boolean value);

    EList<BCSchemaInfo> getInputSchemas();

    EList<BCSchemaInfo> getOutputSchemas();
}
