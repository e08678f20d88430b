/*
 * Common contract for files and directories: name, settable absolute path, parent directory,
 * attributes, directory and tunneling flags, plus the AsyncTarget event methods.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import java.io.Serializable;

public interface IDirEntry extends Serializable, AsyncTarget {

    public abstract String getName();

    public abstract String getAbsolutePath();

    public abstract void setAbsolutePath(String absolutePath);

    public abstract IDir getParent();

    public abstract IAttr getAttr();

    public abstract boolean isDir();

    public abstract boolean isTunneled();
}
