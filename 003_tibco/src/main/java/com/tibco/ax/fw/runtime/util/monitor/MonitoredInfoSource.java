/*
 * Supplies a MonitoredInfo snapshot on request through one method.
 */
package com.tibco.ax.fw.runtime.util.monitor;

public interface MonitoredInfoSource
{
    MonitoredInfo getMonitorInfo();
}
