// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.TnsError: a problem found reading a document.
package com.tibco.xml.tns.parse;

public interface TnsError {
    TnsErrorSeverity getSeverity();

    String getMessage();

    String getLocation();

    int getLineNumber();

    int getColumn();
}
