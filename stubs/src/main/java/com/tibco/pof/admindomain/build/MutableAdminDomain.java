// Stand-in for the administration server's com.tibco.pof.admindomain.build.MutableAdminDomain: the domain's applications, for changing.
package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ApplicationConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MutableAdminDomain {
    private final String mName;
    private final List mApplications = new ArrayList();

    public MutableAdminDomain(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public synchronized List getAllApplicationConfigurations() {
        return new ArrayList(mApplications);
    }

    public synchronized void addApplicationConfiguration(ApplicationConfiguration ac) {
        mApplications.add(ac);
    }

    /** Changes are kept in this process as they are made. */
    public void commit() {
    }
}
