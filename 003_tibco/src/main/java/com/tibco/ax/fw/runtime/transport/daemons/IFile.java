/*
 * File entry that adds a payload object, a long size, and a string handle.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public interface IFile extends IDirEntry {

    public abstract Object getPayload();

    public abstract long getSize();

    String getHandle();
}
