package com.tibco.ax.fw.util.msgs;

/**
 * Marks a class that holds a component's message codes, the keys that an IIntler resolves
 * within that component's bundle.
 */
public interface IMsgCodes {
}
