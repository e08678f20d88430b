// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.TnsDocument: one parsed schema or WSDL document.
package com.tibco.xml.tns.parse;

import com.tibco.xml.tns.parse.helpers.TnsErrorReporter;

import java.util.Iterator;

public interface TnsDocument {
    String getLocation();

    /** The fragment when the document holds exactly one, else null. */
    TnsFragment getSingleFragment();

    Iterator getFragments();

    /** The TnsErrors of at least that severity; with recurse, also those of the documents it imports and includes. */
    Iterator getErrors(TnsErrorSeverity severity, boolean recurse);

    /** Hands the errors of exactly that severity to the reporter. */
    void reportErrors(TnsErrorReporter reporter, TnsErrorSeverity severity, boolean recurse);
}
