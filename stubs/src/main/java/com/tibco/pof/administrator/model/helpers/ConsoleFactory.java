// Stand-in for the administration server's com.tibco.pof.administrator.model.helpers.ConsoleFactory: the administrator model of a domain.
package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.AdministratorModel;

import java.util.Map;
import java.util.WeakHashMap;

public final class ConsoleFactory {
    private static final Map sModels = new WeakHashMap();

    private ConsoleFactory() {
    }

    public static synchronized AdministratorModel getAdministratorModel(MutableAdminDomain domain) {
        AdministratorModel m = (AdministratorModel) sModels.get(domain);
        if (m == null) {
            m = new AdministratorModel();
            sModels.put(domain, m);
        }
        return m;
    }

    public static AdministratorModel getMutableAuthorizationConsole(MutableAdminDomain domain) {
        return getAdministratorModel(domain);
    }
}
