// Stand-in for the maker's bus library class TibrvTimer: puts a tick on a queue at each interval until destroyed.
package com.tibco.tibrv;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TibrvTimer
{
	/** One daemon thread times every timer, and the certified transports' redelivery. */
	static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor( new ThreadFactory()
	{
		public Thread newThread( Runnable r )
		{
			Thread t = new Thread( r, "TibrvTimer" );
			t.setDaemon( true );
			return t;
		}
	} );

	private final TibrvQueue mQueue;
	private final TibrvTimerCallback mCallback;
	private final ScheduledFuture<?> mFuture;
	private volatile boolean mValid = true;

	/**
	 * The closure argument is ignored in this stub, unlike the real library, whose timer keeps it
	 * and returns it from getClosure.
	 */
	public TibrvTimer( TibrvQueue queue, TibrvTimerCallback callback, double interval, Object closure ) throws TibrvException
	{
		if ( queue == null || callback == null ) throw new TibrvException( "Timer needs a queue and a callback" );
		if ( interval <= 0 ) throw new TibrvException( "Invalid timer interval: " + interval );
		mQueue = queue;
		mCallback = callback;
		long millis = Math.max( 1, (long) ( interval * 1000 ) );
		final Runnable tick = new Runnable()
		{
			public void run()
			{
				if ( mValid ) mCallback.onTimer( TibrvTimer.this );
			}
		};
		mFuture = sScheduler.scheduleAtFixedRate( new Runnable()
		{
			public void run()
			{
				if ( mValid ) mQueue.post( tick );
			}
		}, millis, millis, TimeUnit.MILLISECONDS );
	}

	public void destroy()
	{
		mValid = false;
		mFuture.cancel( false );
	}
}
