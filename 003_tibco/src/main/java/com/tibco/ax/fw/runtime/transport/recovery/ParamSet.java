package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * The parameters a recovery manager is checked in or out with; each transport has its own set.
 */
public abstract class ParamSet {
}
