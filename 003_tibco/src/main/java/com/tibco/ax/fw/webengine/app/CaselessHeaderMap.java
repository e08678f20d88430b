package com.tibco.ax.fw.webengine.app;

public class CaselessHeaderMap {
}
