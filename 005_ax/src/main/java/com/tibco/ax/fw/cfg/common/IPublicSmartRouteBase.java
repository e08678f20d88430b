/*
 * Declares an indexed routing table of IPublicRouteEntry objects with route lookup. Entries are
 * created, then added, inserted, updated, moved, swapped and removed by int index. Separately,
 * requests are built from IAttribute arrays, with or without a BCTrace, and getRoute turns an
 * IPublicRequest into an IPublicDecision.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRouteEntry;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Map;

public interface IPublicSmartRouteBase extends IGenSmartRouteBase {

	public abstract IPublicRouteEntry createEntry(); 
	public abstract IPublicRequest createRequest(IAttribute[] attributes);
	/**
	 * This overload takes the same attributes plus a BCTrace for the request.
	 */
	public abstract IPublicRequest createRequest(IAttribute[] attributes,BCTrace tr);

	//routing entries
	public abstract int addEntry(IPublicRouteEntry in);
	/**
	 * getAllEntries and getUsedIDs return raw Maps, so their key and value types are set only by
	 * whatever class implements this interface.
	 */
	public abstract Map getAllEntries();
	public abstract IPublicRouteEntry getEntry(int index);
	public abstract void insertEntry(IPublicRouteEntry in, int index);
	public abstract IPublicRouteEntry removeEntry(int index);
	public abstract void updateEntry(int index, IPublicRouteEntry in);
	public abstract boolean removeAllEntries();
	public abstract boolean moveUp(int index);
	public abstract boolean moveDown(int index);
	public abstract boolean swap(int index1, int index2);
	public abstract Map getUsedIDs();

	public abstract IPublicDecision getRoute(IPublicRequest in);
}
