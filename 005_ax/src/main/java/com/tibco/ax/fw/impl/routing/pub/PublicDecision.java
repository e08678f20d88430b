package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;

/**
 * Implementation of IPublicDecision for external use.
 * Provides information on the result of a routing decision.
 */
public class PublicDecision implements IPublicDecision {

	private PublicRouteEntry mRe;

	PublicDecision(PublicRouteEntry entry) {
		mRe = entry;
	}
	/**
	 * @return The serial of the entry that has been evaluated as true
	 */
	public int getEntrySerial() {
		// Delegates to the entry, so this reflects its current serial.
		return mRe.getSerial();
	}
	/**
	 * @return The ID that has been associated with this entry
	 */
	public String getSmartID() {
		// getID returns the ID upper-cased.
		return mRe.getID(); 
	}
}
