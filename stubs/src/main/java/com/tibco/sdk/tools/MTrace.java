// Stand-in for the adapter SDK's com.tibco.sdk.tools.MTrace: the adapter's trace with roles; messages of active roles go to the sink.
package com.tibco.sdk.tools;

import java.util.HashSet;
import java.util.Set;

public class MTrace {
    private final MFileSink mSink;
    private final Set mRoles = new HashSet();

    public MTrace(MFileSink sink, String[] activeRoles) {
        mSink = sink;
        for (int i = 0; activeRoles != null && i < activeRoles.length; i++) {
            mRoles.add(activeRoles[i]);
        }
    }

    public synchronized boolean isRoleActive(String role) {
        return mRoles.contains(role);
    }

    public void trace(String role, String msg) {
        if (isRoleActive(role)) {
            mSink.write(role + " " + msg);
        }
    }

    public void error(String msg) {
        trace("errorRole", msg);
    }

    public void warn(String msg) {
        trace("warnRole", msg);
    }

    public void info(String msg) {
        trace("infoRole", msg);
    }

    public void debug(String msg) {
        trace("debugRole", msg);
    }
}
