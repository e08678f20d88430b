package com.tibco.ax.fw.runtime.util.monitor;

/**
 * Extends MonitorConstants so implementors can use the state and executor names unqualified.
 */
public interface Monitored extends Manageable, MonitorConstants
{
    /**
     * getExecutorName returns the name of the executor for this
     * (the meaning of this name depends on the executorType).
     */
    String getExecutorName();
    
    /**
     * getExecutorType returns one of the
     * executor type constants: TRANSPORT, PREPROC, EVENTPROC
     */
    String getExecutorType();
    
    Status getMonitorStatus();

    /**
     * Records a failure for the monitored item; getError returns what was last stored here.
     */
    void setError(Throwable err);
    Throwable getError();
    MonitoredInfoSource getInfoSource();

    boolean isSticky();
    boolean wantRemoved();
}
