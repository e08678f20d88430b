/*
 * Declares a context item that carries a String keyed map of Object parameters, which is read and
 * replaced as a whole.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IQueryInfo extends IContextItem{

	public abstract Map<String, Object> getParameters();

	public abstract void setParameters(Map<String, Object> params);

}
