/*
 * Wraps one status string as monitored info; getInfo returns it unchanged and toString adds a
 * fixed label.
 */
package com.tibco.ax.fw.runtime.util.monitor;

public class BasicMonitoredInfo
implements MonitoredInfo
{
    private String status;
    
    public BasicMonitoredInfo(String anInfo) {
        status = anInfo;
    }

    @Override
    public Object getInfo() {
        return status;
    }

    public String toString() {
        return "BasicMonitorInfo: "+status;
    }
}
