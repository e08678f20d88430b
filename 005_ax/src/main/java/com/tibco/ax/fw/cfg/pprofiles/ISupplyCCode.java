package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;

/**
 * ISupplyCCode
 * An interface that defines the context that contains
 * the supply chain related information.
 * 
 * 
 */
public interface ISupplyCCode extends IContextItem {

}
