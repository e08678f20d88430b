// Stand-in for the maker's bus library class TibrvDispatcher: a thread that dispatches a queue until the queue is destroyed.
package com.tibco.tibrv;

public class TibrvDispatcher extends Thread
{
	private final TibrvQueue mQueue;

	public TibrvDispatcher( TibrvQueue queue )
	{
		super( "TibrvDispatcher-" + queue );
		mQueue = queue;
		start();
	}

	public void run()
	{
		try
		{
			while ( mQueue.isValid() ) mQueue.dispatch();
		}
		catch ( TibrvException e )
		{
			// the queue was destroyed
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
