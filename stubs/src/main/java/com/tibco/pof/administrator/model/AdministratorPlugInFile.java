// Stand-in for the administration server's com.tibco.pof.administrator.model.AdministratorPlugInFile: an installed console plug-in and the class loader of its classes.
package com.tibco.pof.administrator.model;

public class AdministratorPlugInFile {
    private final ClassLoader mLoader;

    public AdministratorPlugInFile(ClassLoader loader) {
        mLoader = loader;
    }

    public ClassLoader getClassLoader() {
        return mLoader;
    }
}
