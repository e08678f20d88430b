// Stand-in for the designer's com.tibco.ae.processapi.BWUtilities: project lookups for process resources.
package com.tibco.ae.processapi;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.bw.store.RepoAgent;

import java.util.ArrayList;
import java.util.List;

public final class BWUtilities {
    private BWUtilities() {
    }

    public static RepoAgent getRepoAgent(DesignerDocument doc) {
        return doc == null ? null : doc.getRepoAgent();
    }

    /** The paths of the project's process starters of the type. */
    public static String[] getAllEventSources(AEResource from, String type) {
        List l = new ArrayList();
        DesignerDocument doc = from.getDesignerDocument();
        if (doc != null) {
            collect(doc.getRootFolder(), type, l);
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    private static void collect(AEResource r, String type, List l) {
        if (r instanceof BasicEventSourceResource && type.equals(((BasicEventSourceResource) r).getResourceType())) {
            l.add(r.getPath());
        }
        AEResource[] ch = r.getChildren();
        for (int i = 0; i < ch.length; i++) {
            collect(ch[i], type, l);
        }
    }
}
