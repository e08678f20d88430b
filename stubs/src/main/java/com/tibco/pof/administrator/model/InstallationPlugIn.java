// Stand-in for the administration server's com.tibco.pof.administrator.model.InstallationPlugIn: the hooks a console plug-in runs when it is installed or removed.
package com.tibco.pof.administrator.model;

import com.tibco.pof.admindomain.build.MutableAdminDomain;

public interface InstallationPlugIn {
    void install(MutableAdminDomain domain, AdministratorPlugInFile plugin, String previousVersionNo) throws Exception;

    void uninstall(MutableAdminDomain domain, AdministratorPlugInFile plugin) throws Exception;
}
