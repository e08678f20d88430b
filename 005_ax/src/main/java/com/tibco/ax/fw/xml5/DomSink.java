package com.tibco.ax.fw.xml5;

public class DomSink {
}
