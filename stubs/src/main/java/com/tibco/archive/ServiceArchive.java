// Stand-in for the administration server's com.tibco.archive.ServiceArchive: a service of an application archive and its deployment descriptors by tab.
package com.tibco.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceArchive {
    private final Map mByTab = new HashMap();

    public synchronized List getDeploymentDescriptorsByTabName(String tab) {
        List l = (List) mByTab.get(tab);
        return l == null ? new ArrayList() : new ArrayList(l);
    }

    public synchronized void addDeploymentDescriptor(String tab, Object descriptor) {
        List l = (List) mByTab.get(tab);
        if (l == null) {
            l = new ArrayList();
            mByTab.put(tab, l);
        }
        l.add(descriptor);
    }
}
