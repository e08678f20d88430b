/*
 * Declares scheduling callbacks, monitor and sequencer identifiers, cancellation control and a
 * direction value for an implementing task.
 */
package com.tibco.ax.fw.runtime.util.monitor;

public interface Manageable
{
    void onSchedule();
    void onRun();
    void onFinished();

    String getMonitorId();
    String getParentMonitorId();
    void   cancel();
    boolean isCancelled();
    boolean canCancel();
    int    getDirection();
    String getSequencerId();
}
