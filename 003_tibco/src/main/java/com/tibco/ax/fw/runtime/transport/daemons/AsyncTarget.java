/*
 * Declares an event sink: accept an event, return a processed one, and set or get a processor
 * thread.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public interface AsyncTarget {
    public abstract void onEvent(Object event);

    public abstract Object getProcessedEvent();

    public abstract void setProcessor(Thread thread);

    public abstract Thread getProcessor();
}
