// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.helpers.TnsErrorReporter: receives the errors of documents.
package com.tibco.xml.tns.parse.helpers;

import com.tibco.xml.tns.parse.TnsError;

public abstract class TnsErrorReporter {
    public TnsErrorReporter() {
    }

    public abstract void reportError(TnsError error);
}
