package com.tibco.ax.fw.cfg.common;

/**
 * @filtered true
 */
public interface ISearchFilter {
}
