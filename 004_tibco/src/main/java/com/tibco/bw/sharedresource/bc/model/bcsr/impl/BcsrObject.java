// Stand-in for the palette's design model (EMF): the base of its objects, a dynamic Ecore object whose values are read and set by feature name.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class BcsrObject extends DynamicEObjectImpl {
    BcsrObject(EClass c) {
        super(c);
    }

    protected Object get(String feature) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected void set(String feature, Object value) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }
}
