package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Integrity information (such as a digest of the data up to a mark) kept with a mark event.
 * Implementations must be serializable, since the marks are written with the recovery info.
 */
public interface IntegrityInfo {
}
