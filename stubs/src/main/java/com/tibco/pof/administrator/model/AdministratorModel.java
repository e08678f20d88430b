// Stand-in for the administration server's com.tibco.pof.administrator.model.AdministratorModel: the consoles of a domain's administrator and the root of its authorizable resources.
package com.tibco.pof.administrator.model;

import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot;
import com.tibco.pof.administrator.model.impl.ConsoleDescriptorImpl;

import java.util.HashMap;
import java.util.Map;

public class AdministratorModel {
    private final Map mConsoles = new HashMap();
    private final MutableAuthorizableRoot mRoot = new MutableAuthorizableRoot("Administrator");

    public synchronized ConsoleDescriptorImpl getConsoleDescriptorByName(String name) {
        return (ConsoleDescriptorImpl) mConsoles.get(name);
    }

    public synchronized void addConsoleDescriptor(ConsoleDescriptorImpl console) {
        mConsoles.put(console.getName(), console);
    }

    public MutableAuthorizableRoot getAdministratorAuthorizableRoot() {
        return mRoot;
    }
}
