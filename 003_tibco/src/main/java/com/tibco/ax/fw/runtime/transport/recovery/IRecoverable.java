package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Implemented by the parties of a recoverable transfer: the sending transports and the receiving
 * listeners. A recovery manager is opened for them through {@link MgrFactory#getInstance}.
 */
public interface IRecoverable {
}
