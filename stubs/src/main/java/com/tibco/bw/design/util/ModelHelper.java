// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.util.ModelHelper: module properties and shared resources of a project; module properties are read from the project's META-INF/module.properties.
package com.tibco.bw.design.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

import java.io.InputStream;
import java.util.Properties;

public final class ModelHelper {
    public static final ModelHelper INSTANCE = new ModelHelper();

    private ModelHelper() {
    }

    private Properties moduleProperties(EObject model) {
        Properties p = new Properties();
        IProject project = BWResourceUtil.getProject(model);
        if (project == null) {
            return p;
        }
        IFile f = project.getFile("META-INF/module.properties");
        if (f.exists()) {
            try {
                InputStream in = f.getContents();
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return p;
    }

    public ModuleProperty getModuleProperty(EObject model, String name) {
        String v = moduleProperties(model).getProperty(name);
        return v == null ? null : new ModuleProperty(name, v);
    }

    public String getModulePropertyValue(EObject model, String name) {
        return moduleProperties(model).getProperty(name);
    }

    /** The root object of the shared resource file at the path in the project, or null. */
    public EObject getNamedResource(IProject project, String path) {
        if (project == null || path.length() == 0) {
            return null;
        }
        IFile f = project.getFile(path);
        if (!f.exists()) {
            return null;
        }
        Resource r = new ResourceSetImpl().getResource(URI.createPlatformResourceURI(f.getFullPath().toString(), true), true);
        return r.getContents().isEmpty() ? null : r.getContents().get(0);
    }
}
