/*
 * Defines one action type of a protocol grammar, reading its exchange direction and display name
 * from the descs it was parsed with.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

public class OmActionType extends OmXsiPGTypeDef implements IActionTypeMeta {

	public OmActionType(OmProtocolGrammar g, OmActionTypes backToHandler, Map m) {
		super(g, backToHandler, m);
	}
	public OmActionType(OmProtocolGrammar g) {
		super(g);
	}

	public BCDocExDirection getDirection() {
		// The "direction" desc is read as an int, with 0 as the fallback handed to getAsInt, and
		// then mapped by BCDocExDirection.fromDirection.
		int dir = MiscUtil.getAsInt((String)this.getDescByName("direction"), 0);
		return BCDocExDirection.fromDirection(dir);
	}

	public String getDisplayName() {
		return (String)this.getDescByName("displayName");
	}

}
