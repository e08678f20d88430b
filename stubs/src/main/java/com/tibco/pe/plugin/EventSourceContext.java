// Stand-in for the integration engine's com.tibco.pe.plugin.EventSourceContext: the engine side of a process starter; each new event starts a job.
package com.tibco.pe.plugin;

public class EventSourceContext {
    /** What the engine does with each event: here, start the process for it. */
    public interface JobStarter {
        void start(com.tibco.xml.datamodel.XiNode data, EventContext ec);
    }

    private final EngineContext mEngine;
    private final boolean mTracing;
    private final JobStarter mStarter;

    public EventSourceContext(EngineContext engine, boolean tracing, JobStarter starter) {
        mEngine = engine;
        mTracing = tracing;
        mStarter = starter;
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

    public void newEvent(com.tibco.xml.datamodel.XiNode data, EventContext ec) {
        mStarter.start(data, ec);
    }
}
