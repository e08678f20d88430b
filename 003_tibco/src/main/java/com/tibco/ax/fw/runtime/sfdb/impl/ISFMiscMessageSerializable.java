package com.tibco.ax.fw.runtime.sfdb.impl;

import java.io.Serializable;
import java.util.Map;

public interface ISFMiscMessageSerializable extends Serializable,
		ISFMiscMsgConstants {
	
	/**
	 * Return a Map record
	 * @return Map
	 */
	public Map<String, String> getData();

}
