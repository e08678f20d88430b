/*
 * Declares getters only for an item's oid, owner oid, name and nid, plus its values as a String to
 * String map.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IPseudoStoreItem {
	public String getOid();
	public String getOwnerOid();
	public String getName();
	public String getNid();
	public Map<String, String> getValue();
}
