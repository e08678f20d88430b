// Stand-in for the process designer's (Eclipse) com.tibco.bw.core.design.model.util.CacheServiceHelper: resolves a schema location against a model's resource.
package com.tibco.bw.core.design.model.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDSchema;

public final class CacheServiceHelper {
    public static final CacheServiceHelper INSTANCE = new CacheServiceHelper();

    private CacheServiceHelper() {
    }

    /** The schema at the location (relative to the resource), loaded in the resource's set; null when it is none. */
    public XSDSchema resolveSchema(Resource from, String location) {
        URI u = URI.createURI(location);
        if (from != null && from.getURI() != null && u.isRelative()) {
            u = u.resolve(from.getURI());
        }
        ResourceSet rs = from != null && from.getResourceSet() != null ? from.getResourceSet() : new ResourceSetImpl();
        Resource r = rs.getResource(u, true);
        Object o = r.getContents().isEmpty() ? null : r.getContents().get(0);
        return o instanceof XSDSchema ? (XSDSchema) o : null;
    }
}
