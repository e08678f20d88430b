/*
 * Base for sync-new callbacks: subclasses implement onLoad, while addFilter builds up a shared
 * filter list that subclasses can read through m_filter.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.ISyncNewCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class OmSyncNewHandler implements ISyncNewCallback {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.store.ISyncNewCallback#onLoad(com.tibco.ax.fw.model.MDynaObj, java.util.List)
	 */
	public abstract void onLoad(MDynaObj obj, List filters);

	public void addFilter(Object filter) {
		// Null filters are dropped, so m_filter holds only non-null entries.
		if (filter != null)
			m_filter.add(filter);
	}

	protected List m_filter = new ArrayList();
}
