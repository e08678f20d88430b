// Stand-in for the maker's XML library: one error of a TNS document.
package com.tibco.xml.tns.impl;

import com.tibco.xml.tns.parse.TnsError;
import com.tibco.xml.tns.parse.TnsErrorSeverity;

public class TnsErrorImpl implements TnsError {
    private final TnsErrorSeverity mSeverity;
    private final String mMessage;
    private final String mLocation;
    private final int mLine;
    private final int mColumn;

    public TnsErrorImpl(TnsErrorSeverity severity, String message, String location, int line, int column) {
        mSeverity = severity;
        mMessage = message;
        mLocation = location;
        mLine = line;
        mColumn = column;
    }

    public TnsErrorSeverity getSeverity() {
        return mSeverity;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getLineNumber() {
        return mLine;
    }

    public int getColumn() {
        return mColumn;
    }

    public String toString() {
        return mSeverity + ": " + (mLocation == null ? "" : mLocation + ":") + (mLine < 0 ? " " : mLine + ":" + mColumn + ": ") + mMessage;
    }
}
