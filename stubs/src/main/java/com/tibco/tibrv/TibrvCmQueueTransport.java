// Stand-in for the maker's bus library class TibrvCmQueueTransport: a distributed queue; each message on its listeners' subjects goes to one member of the queue.
package com.tibco.tibrv;

/**
 * Members of a queue share its name; the relay hands each message to the members in turn.
 * Worker and scheduler weights, tasks and intervals are kept as given and do not change the turn.
 */
public class TibrvCmQueueTransport extends TibrvCmTransport
{
	private double mCompleteTime;

	public TibrvCmQueueTransport( TibrvRvdTransport transport, String cmName, int workerWeight, int workerTasks, int schedulerWeight,
		double schedulerHeartbeat, double schedulerActivation ) throws TibrvException
	{
		super( transport, check( cmName ), false, null, false, null );
	}

	private static String check( String cmName ) throws TibrvException
	{
		if ( cmName == null || cmName.length() == 0 ) throw new TibrvException( "A distributed queue needs a name" );
		return cmName;
	}

	public void setCompleteTime( double completeTime ) throws TibrvException
	{
		if ( completeTime < 0 ) throw new TibrvException( "Invalid complete time: " + completeTime );
		mCompleteTime = completeTime;
	}
}
