/*
 * Shared string constants for monitor states from scheduled through finished, plus
 * cancel-requested, suspended and retained, executor type names and a job monitor prefix;
 * implementing types inherit them unqualified.
 */
package com.tibco.ax.fw.runtime.util.monitor;

public interface MonitorConstants
{
    String MON_SCHEDULED        = "SCHEDULED";
    String MON_RUN              = "RUNNING";
    String MON_FINISHED         = "FINISHED";
    String MON_CANCEL_REQ       = "CANCEL REQUESTED";
    String MON_SUSPENDED        = "SUSPENDED";
    String MON_RETAINED         = "RETAINED";

    String EXECUTOR_TRANSPORT   = "TRANSPORT";
    String EXECUTOR_PREPROC     = "PREPROCESSOR";
    String EXECUTOR_EVENTPROC   = "EVENTPROCESSOR";

    String JOBMONITOR_PREFIX    = "JobMonitor";
}
