// Stand-in for the process designer's (Eclipse) com.tibco.xpd.resources.WorkingCopy: the model of a file open in an editor.
package com.tibco.xpd.resources;

import org.eclipse.emf.ecore.EObject;

public interface WorkingCopy {
    EObject getRootElement();
}
