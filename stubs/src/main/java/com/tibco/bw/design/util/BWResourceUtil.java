// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.util.BWResourceUtil: the project of a model object, and the product's home directory.
package com.tibco.bw.design.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public final class BWResourceUtil {
    private BWResourceUtil() {
    }

    /** The home directory of the installation: the system property bw.home. */
    public static String getBWHome() {
        return System.getProperty("bw.home");
    }

    /** The workspace project the object's file lies in, or null. */
    public static IProject getProject(EObject o) {
        Resource r = o == null ? null : o.eResource();
        URI u = r == null ? null : r.getURI();
        if (u == null || !u.isPlatformResource() || u.segmentCount() < 2) {
            return null;
        }
        return ResourcesPlugin.getWorkspace().getRoot().getProject(URI.decode(u.segment(1)));
    }
}
