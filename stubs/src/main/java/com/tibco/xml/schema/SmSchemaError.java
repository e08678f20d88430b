// Stand-in for the maker's XML library class com.tibco.xml.schema.SmSchemaError: one problem found in a schema.
package com.tibco.xml.schema;

public class SmSchemaError {
    public interface Handler {
        void error(SmSchemaError error) throws SmException;

        void warning(SmSchemaError error) throws SmException;
    }

    private final String mMessage;
    private final String mLocation;
    private final int mLine;
    private final int mColumn;
    private final boolean mWarning;

    public SmSchemaError(String message, String location, int line, int column, boolean warning) {
        mMessage = message;
        mLocation = location;
        mLine = line;
        mColumn = column;
        mWarning = warning;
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

    public boolean isWarning() {
        return mWarning;
    }

    public String toString() {
        return (mLocation == null ? "" : mLocation + ":") + (mLine < 0 ? "" : mLine + ":" + mColumn + ": ") + mMessage;
    }
}
