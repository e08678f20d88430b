/*
 * Serializable permission set offering a Unix-style mask string and separate checks for create,
 * read, write, execute and delete.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import java.io.Serializable;

public interface IPermission extends Serializable {

    public abstract String getUnixMask();

    public abstract boolean isCreate();

    public abstract boolean isRead();

    public abstract boolean isWrite();

    public abstract boolean isExecute();

    public abstract boolean isDelete();

}
