// Stand-in for the maker's bus library class TibrvQueue: holds the events of listeners and timers until a thread dispatches them.
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TibrvQueue
{
	private static final Runnable STOP = new Runnable() { public void run() {} };

	private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<Runnable>();
	private volatile boolean mValid = true;
	private String mName;

	public TibrvQueue()
	{
	}

	/** Waits for the next event and runs it on the calling thread. */
	public void dispatch() throws TibrvException, InterruptedException
	{
		if ( !mValid ) throw new TibrvException( "Queue destroyed" );
		run( mEvents.take() );
	}

	/** Runs the next event if one comes within the given time; false when none came. */
	boolean dispatch( long millis ) throws TibrvException, InterruptedException
	{
		if ( !mValid ) throw new TibrvException( "Queue destroyed" );
		Runnable event = mEvents.poll( millis, TimeUnit.MILLISECONDS );
		if ( event == null ) return false;
		run( event );
		return true;
	}

	private void run( Runnable event ) throws TibrvException
	{
		if ( event == STOP )
		{
			// leave the mark for the other threads dispatching this queue
			mEvents.add( STOP );
			throw new TibrvException( "Queue destroyed" );
		}
		try
		{
			event.run();
		}
		catch ( RuntimeException e )
		{
			// a failing callback does not stop the dispatching thread
			e.printStackTrace();
		}
	}

	void post( Runnable event )
	{
		if ( mValid ) mEvents.add( event );
	}

	public boolean isValid()
	{
		return mValid;
	}

	public void setName( String name ) throws TibrvException
	{
		mName = name;
	}

	public void destroy()
	{
		mValid = false;
		mEvents.clear();
		mEvents.add( STOP );
	}

	public String toString()
	{
		return "TibrvQueue[" + ( mName == null ? "" : mName ) + "]";
	}
}
