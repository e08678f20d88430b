// Stand-in for the maker's XML library class com.tibco.xml.schema.helpers.SmNamespaceHelper: questions asked of a namespace's components.
package com.tibco.xml.schema.helpers;

import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SmNamespaceHelper {
    private SmNamespaceHelper() {
    }

    /** The first top-level element no other declaration of the namespace holds; the first element when each is held; null when there is none. */
    public static SmElement getBestRoot(SmNamespace ns) {
        Set held = new HashSet();
        Set seen = new HashSet();
        SmElement first = null;
        for (Iterator it = ns.getComponents(SmComponent.ELEMENT); it.hasNext();) {
            SmElement e = (SmElement) it.next();
            if (first == null) {
                first = e;
            }
            collect(e.getType(), e, held, seen);
        }
        for (Iterator it = ns.getComponents(SmComponent.TYPE); it.hasNext();) {
            collect((SmType) it.next(), null, held, seen);
        }
        for (Iterator it = ns.getComponents(SmComponent.ELEMENT); it.hasNext();) {
            SmElement e = (SmElement) it.next();
            if (!held.contains(e)) {
                return e;
            }
        }
        return first;
    }

    private static void collect(SmType t, SmElement owner, Set held, Set seen) {
        if (t == null || !seen.add(t)) {
            return;
        }
        collect(t.getContentModel(), owner, held, seen);
    }

    private static void collect(SmModelGroup g, SmElement owner, Set held, Set seen) {
        if (g == null) {
            return;
        }
        for (Iterator it = g.getParticles(); it.hasNext();) {
            SmParticleTerm term = ((SmParticle) it.next()).getTerm();
            if (term instanceof SmElement) {
                if (term != owner) {
                    held.add(term);
                }
                collect(((SmElement) term).getType(), owner, held, seen);
            } else if (term instanceof SmModelGroup) {
                collect((SmModelGroup) term, owner, held, seen);
            }
        }
    }
}
