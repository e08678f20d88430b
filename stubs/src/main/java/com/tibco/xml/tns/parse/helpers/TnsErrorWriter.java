// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.helpers.TnsErrorWriter: prints the errors of a document.
package com.tibco.xml.tns.parse.helpers;

import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsError;
import com.tibco.xml.tns.parse.TnsErrorSeverity;

import java.io.PrintWriter;
import java.util.Iterator;

public class TnsErrorWriter {
    private final PrintWriter mOut;

    public TnsErrorWriter(PrintWriter out) {
        mOut = out;
    }

    /** Writes one line per error of at least that severity. */
    public void visitContainer(TnsDocument doc, TnsErrorSeverity severity, boolean recurse) {
        for (Iterator it = doc.getErrors(severity, recurse); it.hasNext();) {
            mOut.println(it.next());
        }
    }
}
