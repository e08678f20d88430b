// Stand-in for the data grid's com.tibco.as.space.ASCommon: the metaspaces this process is connected to.
package com.tibco.as.space;

import java.util.HashMap;
import java.util.Map;

public final class ASCommon {
    private static final Map sConnected = new HashMap();

    private ASCommon() {
    }

    public static synchronized Metaspace getMetaspace(String name) {
        return (Metaspace) sConnected.get(name);
    }

    static synchronized void connected(String name, Metaspace ms) {
        if (ms == null) {
            sConnected.remove(name);
        } else {
            sConnected.put(name, ms);
        }
    }
}
