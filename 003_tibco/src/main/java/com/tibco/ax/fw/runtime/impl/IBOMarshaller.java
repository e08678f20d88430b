/*
 * Declares encoding of a named object's field map into a Tibrv or JMS message, each returned as
 * Object.
 */
package com.tibco.ax.fw.runtime.impl;

import java.util.Map;

public interface IBOMarshaller {

	public Object encodeTibrvMsg(String boName, Map fields) throws Exception;
	
	public Object encodeJmsMsg(String boName, Map fields) throws Exception;
	
}
