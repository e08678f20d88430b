// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BcsrFactory: creates the model's objects.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import com.tibco.bw.sharedresource.bc.model.bcsr.impl.BcsrModel;

import org.eclipse.emf.ecore.EFactory;

/**
 * The Impl classes have package-private constructors, so code outside the impl package gets new
 * model objects through these create methods, one per model interface.
 */
public interface BcsrFactory extends EFactory {
    BcsrFactory eINSTANCE = BcsrModel.FACTORY;

    BCConnection createBCConnection();

    BCAEInfo createBCAEInfo();

    BCCertificate createBCCertificate();

    BCOperation createBCOperation();

    BCOperationInfo createBCOperationInfo();

    BCSchema createBCSchema();

    BCSchemaInfo createBCSchemaInfo();
}
