package com.tibco.ax.fw.util.msgs;

/**
 * Marks an internationalizer implementation (see IIntler).
 */
public interface IIntlConstants {
}
