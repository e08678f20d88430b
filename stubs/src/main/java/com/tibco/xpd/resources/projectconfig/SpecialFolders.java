// Stand-in for the process designer's (Eclipse) com.tibco.xpd.resources.projectconfig.SpecialFolders: the project folders marked with a kind (schemas, ...).
package com.tibco.xpd.resources.projectconfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;

public class SpecialFolders {
    private final Map mKinds = new LinkedHashMap();

    public synchronized List getEclipseIFoldersOfKind(String kind) {
        List l = new ArrayList();
        for (Iterator it = mKinds.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (kind.equals(e.getValue())) {
                l.add(e.getKey());
            }
        }
        return l;
    }

    public synchronized void addFolder(IFolder folder, String kind) {
        mKinds.put(folder, kind);
    }
}
