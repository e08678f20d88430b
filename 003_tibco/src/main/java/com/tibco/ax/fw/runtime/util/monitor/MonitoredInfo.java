/*
 * Serializable holder whose getInfo returns an arbitrary monitored value.
 */
package com.tibco.ax.fw.runtime.util.monitor;

import java.io.Serializable;

public interface MonitoredInfo extends Serializable
{
    public Object getInfo();
}
