// Stand-in for the integration engine's com.tibco.pe.plugin.EventContext: what a process starter keeps of the event that started a job.
package com.tibco.pe.plugin;

public abstract class EventContext {
    /** Called by the engine when the job that the event started has completed. */
    public void confirm() {
    }
}
