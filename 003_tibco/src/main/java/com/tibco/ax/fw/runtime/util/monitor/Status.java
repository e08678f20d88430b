/*
 * Empty class with no fields or methods, so instances carry no state.
 */
package com.tibco.ax.fw.runtime.util.monitor;

public class Status {
}
