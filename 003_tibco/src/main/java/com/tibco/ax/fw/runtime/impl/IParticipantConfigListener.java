/*
 * Listener that says whether it wants change notification and receives arrays of participant ids.
 */
package com.tibco.ax.fw.runtime.impl;

public interface IParticipantConfigListener {
	public boolean wantChangeNotification();
	public void onParticipantConfigChange(String[] tpIDs);
}
