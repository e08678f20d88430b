// Stand-in for the maker's bus library interface TibrvMsgCallback: receives the messages of a listener.
package com.tibco.tibrv;

public interface TibrvMsgCallback
{
	void onMsg( TibrvListener listener, TibrvMsg msg );
}
