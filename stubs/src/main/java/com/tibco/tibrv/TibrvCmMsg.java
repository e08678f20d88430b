// Stand-in for the maker's bus library class TibrvCmMsg: the certified-delivery properties of a message.
package com.tibco.tibrv;

public class TibrvCmMsg
{
	/** The sequence number a certified transport gave the message when sending it (0 before). */
	public static long getSequence( TibrvMsg msg ) throws TibrvException
	{
		return msg.mCmSequence;
	}

	/** Seconds after which an unconfirmed message is no longer sent again; 0 for no limit. */
	public static void setTimeLimit( TibrvMsg msg, double timeLimit ) throws TibrvException
	{
		if ( timeLimit < 0 ) throw new TibrvException( "Invalid time limit: " + timeLimit );
		msg.mCmTimeLimit = timeLimit;
	}
}
