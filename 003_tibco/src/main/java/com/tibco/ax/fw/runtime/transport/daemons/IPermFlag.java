/*
 * Permission flags as shared constants. Each is its own new PermFlag instance with no arguments,
 * so flags are told apart by object identity rather than by any value set here.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import com.tibco.ax.fw.runtime.transport.daemons.impl.PermFlag;

import java.io.Serializable;

public interface IPermFlag extends Serializable {

    public static final IPermFlag NONE = new PermFlag();

    public static final IPermFlag CREATE = new PermFlag();

    public static final IPermFlag READ = new PermFlag();

    public static final IPermFlag WRITE = new PermFlag();

    public static final IPermFlag EXECUTE = new PermFlag();

    public static final IPermFlag DELETE = new PermFlag();

    public static final IPermFlag ALL = new PermFlag();

}
