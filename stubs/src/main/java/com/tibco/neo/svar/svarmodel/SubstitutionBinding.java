// Stand-in for the process designer's (Eclipse) com.tibco.neo.svar.svarmodel.SubstitutionBinding: binds an attribute (the template) to a module property.
package com.tibco.neo.svar.svarmodel;

import org.eclipse.emf.ecore.EObject;

public interface SubstitutionBinding extends EObject {
    String getTemplate();

    String getPropName();
}
