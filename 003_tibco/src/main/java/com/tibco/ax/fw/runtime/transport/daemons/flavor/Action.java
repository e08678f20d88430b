/*
 * Defines a fixed set of named daemon operations, each pairing a wire name with a display label.
 * The constructor registers every instance in a static map keyed by name. readResolve then swaps a
 * deserialized copy for the registered instance, so identity checks such as action ==
 * Action.PUT_FILE keep holding after serialization.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Action implements Serializable {

	/**
	 * Must be declared before the constants, because static initializers run in source order and
	 * each constructor writes into this map.
	 */
	private static Map<String, Action> vals = new HashMap<String, Action>();

	public static final Action LOGON = new Action("logon", "Log On");
	public static final Action LOGOUT = new Action("logout", "Log Out");

	public static final Action GETATT = new Action("getatt", "Get Attribute");

	public static final Action GET_FILE = new Action("getfile", "Get File");
	public static final Action GET_DIR = new Action("getdir", "Get Directory");
	public static final Action PUT_FILE = new Action("putfile", "Put File");

	public static final Action REMOVE = new Action("remove", "Remove");
	public static final Action RENAME = new Action("rename", "Rename");

	public static final Action BEAT = new Action("beat", "Beat");
	
	public static final Action SSH_LOGON_PWD = new Action("logon_pwd", "Log On");
	
	public static final Action SSH_LOGON_PKEY = new Action("logon_pkey", "Log On");
	
	public static final Action SSH_CHANGE_PWD = new Action("change_pwd", "Change Password");
	
	private String name;

	private String displayName;

	private static final long serialVersionUID = 7834340007944872767L;

	// Valid call for predefined actions
	Action(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
		vals.put(name, this);
	}

	public String toString() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns null when the stream carries a name that no constant in this class registered.
	 */
	private Object readResolve() throws ObjectStreamException {
		return vals.get(name);
	}
}
