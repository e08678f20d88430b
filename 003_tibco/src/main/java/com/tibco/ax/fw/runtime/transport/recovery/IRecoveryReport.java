package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Read-only view of the recovery state of one message.
 */
public interface IRecoveryReport {
}
