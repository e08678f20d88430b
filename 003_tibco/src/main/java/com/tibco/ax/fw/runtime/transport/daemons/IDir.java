/*
 * Directory entry that also exposes its children as an array of IDirEntry.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public interface IDir extends IDirEntry {

    public abstract IDirEntry[] getFiles();

}
