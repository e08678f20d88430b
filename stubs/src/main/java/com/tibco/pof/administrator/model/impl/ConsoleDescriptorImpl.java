// Stand-in for the administration server's com.tibco.pof.administrator.model.impl.ConsoleDescriptorImpl: a console of the administrator and its plug-in file.
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;

public class ConsoleDescriptorImpl {
    private final String mName;
    private final AdministratorPlugInFile mFile;

    public ConsoleDescriptorImpl(String name, AdministratorPlugInFile file) {
        mName = name;
        mFile = file;
    }

    public String getName() {
        return mName;
    }

    public AdministratorPlugInFile getAdministratorPluginFile() {
        return mFile;
    }
}
