// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCCertificate: a trusted certificate (Base64 data) of a connection.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.ecore.EObject;

public interface BCCertificate extends EObject {
    String getData();

    void setData(String value);
}
