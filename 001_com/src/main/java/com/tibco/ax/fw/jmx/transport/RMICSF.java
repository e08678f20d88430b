package com.tibco.ax.fw.jmx.transport;

public class RMICSF {
}
