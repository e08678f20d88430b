package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Constants of the recovery service.
 */
public interface IConstants {
}
