/*
 * A store that can also look up IBOInfo records by a type string.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.systems.IBOInfo;

public interface IBOStore extends IStore {

	IBOInfo[] getBOInfosByType(String type);

}
