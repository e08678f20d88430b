// Stand-in for the data grid's com.tibco.as.space.browser.BrowserDef: what a browser does with the tuples and which it sees.
package com.tibco.as.space.browser;

public final class BrowserDef {
    public enum BrowserType {
        GET, TAKE, LOCK
    }

    public enum TimeScope {
        ALL, SNAPSHOT, NEW, CURRENT
    }

    /** A time-out of no wait: the browser ends when the tuples present are walked. */
    public static final long NO_WAIT = 0;

    private final long mTimeout;
    private final TimeScope mScope;

    private BrowserDef(long timeout, TimeScope scope) {
        mTimeout = timeout;
        mScope = scope;
    }

    public static BrowserDef create(long timeout, TimeScope scope) {
        return new BrowserDef(timeout, scope);
    }

    public long getTimeout() {
        return mTimeout;
    }

    public TimeScope getTimeScope() {
        return mScope;
    }
}
