package com.tibco.ax.fw.util;

public class ResourceBundleWrapper {
}
