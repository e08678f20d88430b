/*
 * Declares an indexed routing table of IRouteEntry objects, also reachable as an ISmartTable.
 * Entries are built from client, document, protocol and action Strings plus a fifth String, then
 * placed, moved and removed by int index. getRoute maps an IRequest to an IDecision.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.ISmartTable;

import java.util.Map;

public interface ISmartRouteBase extends IGenSmartRouteBase {
	public abstract IRouteEntry createEntry(String client, String document, String protocol, String action, String rt); 
	/**
	 * A request is built entirely from Strings: client oid and ID, document oid, protocol oid and
	 * document version.
	 */
	public abstract IRequest createRequest(String clientOid, String clientID, String documentOid, String protocolOid, String documentVersion);
	
	//routing entries
	public abstract int addEntry(IRouteEntry in);
	public abstract Map getAllEntries();
	public abstract IRouteEntry getEntry(int index);
	public abstract void insertEntry(IRouteEntry in, int index);
	public abstract IRouteEntry removeEntry(int index);
	public abstract void updateEntry(int index, IRouteEntry in);
	public abstract boolean removeAllEntries();
	public abstract boolean moveUp(int index);
	public abstract boolean moveDown(int index);
	public abstract boolean swap(int index1, int index2);
	public abstract ISmartTable getTable();

	public abstract IDecision getRoute(IRequest in);
}
