// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.TnsErrorSeverity: how bad a TNS error is.
package com.tibco.xml.tns.parse;

public final class TnsErrorSeverity {
    public static final TnsErrorSeverity WARNING = new TnsErrorSeverity("warning", 1);
    public static final TnsErrorSeverity ERROR = new TnsErrorSeverity("error", 2);
    public static final TnsErrorSeverity FATAL = new TnsErrorSeverity("fatal", 3);

    private final String mName;
    private final int mLevel;

    private TnsErrorSeverity(String name, int level) {
        mName = name;
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public String toString() {
        return mName;
    }
}
