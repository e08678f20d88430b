// Stand-in for the maker's bus library class Tibrv: opens the bus and holds the default queue.
package com.tibco.tibrv;

public class Tibrv
{
	private static boolean sOpen = false;
	private static TibrvQueue sDefaultQueue;

	public static synchronized void open() throws TibrvException
	{
		sOpen = true;
		if ( sDefaultQueue == null || !sDefaultQueue.isValid() ) sDefaultQueue = new TibrvQueue();
	}

	/** The implementation kind is accepted and ignored: there is one implementation. */
	public static void open( int implementation ) throws TibrvException
	{
		open();
	}

	public static synchronized boolean isValid()
	{
		return sOpen;
	}

	public static synchronized TibrvQueue defaultQueue()
	{
		if ( sDefaultQueue == null ) sDefaultQueue = new TibrvQueue();
		return sDefaultQueue;
	}
}
