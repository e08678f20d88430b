// Stand-in for the maker's XML library: a parsed document of a TNS cache, with its fragments and errors.
package com.tibco.xml.tns.impl;

import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsError;
import com.tibco.xml.tns.parse.TnsErrorSeverity;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;
import com.tibco.xml.tns.parse.helpers.TnsErrorReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TnsDocumentImpl implements TnsDocument {
    private final String mLocation;
    private final List mFragments = new ArrayList();
    private final List mErrors = new ArrayList();

    public TnsDocumentImpl(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void addFragment(TnsFragment fragment) {
        mFragments.add(fragment);
    }

    public void addError(TnsError error) {
        mErrors.add(error);
    }

    public TnsFragment getSingleFragment() {
        return mFragments.size() == 1 ? (TnsFragment) mFragments.get(0) : null;
    }

    public Iterator getFragments() {
        return mFragments.iterator();
    }

    public Iterator getErrors(TnsErrorSeverity severity, boolean recurse) {
        List out = new ArrayList();
        for (Iterator it = documents(recurse).iterator(); it.hasNext();) {
            for (Iterator e = ((TnsDocumentImpl) it.next()).mErrors.iterator(); e.hasNext();) {
                TnsError err = (TnsError) e.next();
                if (err.getSeverity().getLevel() >= severity.getLevel()) {
                    out.add(err);
                }
            }
        }
        return out.iterator();
    }

    public void reportErrors(TnsErrorReporter reporter, TnsErrorSeverity severity, boolean recurse) {
        for (Iterator it = documents(recurse).iterator(); it.hasNext();) {
            for (Iterator e = ((TnsDocumentImpl) it.next()).mErrors.iterator(); e.hasNext();) {
                TnsError err = (TnsError) e.next();
                if (err.getSeverity() == severity) {
                    reporter.reportError(err);
                }
            }
        }
    }

    /** This document and, with recurse, every document its fragments import or include. */
    private List documents(boolean recurse) {
        List out = new ArrayList();
        Set seen = new HashSet();
        collect(this, recurse, out, seen);
        return out;
    }

    private static void collect(TnsDocument d, boolean recurse, List out, Set seen) {
        if (!(d instanceof TnsDocumentImpl) || !seen.add(d)) {
            return;
        }
        out.add(d);
        if (!recurse) {
            return;
        }
        List frags = new ArrayList();
        for (Iterator it = d.getFragments(); it.hasNext();) {
            TnsFragment f = (TnsFragment) it.next();
            frags.add(f);
            for (Iterator n = f.getFragments(); n.hasNext();) {
                frags.add(n.next());
            }
        }
        for (Iterator it = frags.iterator(); it.hasNext();) {
            TnsFragment f = (TnsFragment) it.next();
            for (Iterator i = f.getImports(); i.hasNext();) {
                TnsDocument o = ((TnsImport) i.next()).getDocument();
                if (o != null) {
                    collect(o, true, out, seen);
                }
            }
            for (Iterator i = f.getIncludes(); i.hasNext();) {
                TnsDocument o = ((TnsInclude) i.next()).getDocument();
                if (o != null) {
                    collect(o, true, out, seen);
                }
            }
        }
    }

    public String toString() {
        return "document " + mLocation;
    }
}
