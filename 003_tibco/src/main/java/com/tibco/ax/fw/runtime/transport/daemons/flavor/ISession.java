/*
 * Serializable identity of a client session: user, credential, context, id and keyed aggregate
 * data.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import java.io.Serializable;

public interface ISession extends Serializable {
	String getUser();

	Object getCredential();

	Object getContext();

	String getSessionId();
	
	Object getAggregateInfoes();
	
	void removeAggregateInfoes(String key);
}
