/*
 * Serializable view of a directory entry's attributes: its open modes and a test for one mode,
 * separate owner, group and world permissions, the owner and group names, and created, accessed
 * and modified timestamps.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;

import java.io.Serializable;
import java.util.Date;

public interface IAttr extends Serializable {

    public abstract FileMode[] getOpenMode();

    public abstract boolean testOpenMode(FileMode flag);

    public abstract IPermission getOwnerPermission();

    public abstract IPermission getGroupPermission();

    public abstract IPermission getWorldPermission();

    public abstract String getOwner();

    public abstract String getGroup();

    public abstract Date getCreated();

    public abstract Date getAccessed();

    public abstract Date getModified();
}
