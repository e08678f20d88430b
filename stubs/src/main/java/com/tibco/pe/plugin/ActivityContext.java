// Stand-in for the integration engine's com.tibco.pe.plugin.ActivityContext: what the engine gives an activity at init.
package com.tibco.pe.plugin;

import java.io.Serializable;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityContext {
    private final EngineContext mEngine;
    private final boolean mTracing;
    private final Map mSaved = new WeakHashMap();

    public ActivityContext(EngineContext engine, boolean tracing) {
        mEngine = engine;
        mTracing = tracing;
    }

    public EngineContext getEngineContext() {
        return mEngine;
    }

    public boolean isTracing() {
        return mTracing;
    }

    public void trace(String msg) {
        if (mTracing) {
            System.out.println(msg);
        }
    }

    /** Keeps what the activity needs to resume the job after a restart. */
    public synchronized void saveForRestart(ProcessContext pc, Serializable data) {
        mSaved.put(pc, data);
    }

    public synchronized Serializable getSavedForRestart(ProcessContext pc) {
        return (Serializable) mSaved.get(pc);
    }
}
