// Stand-in for the maker's bus library class TibrvListener: listens on a subject (wildcards allowed) of a transport and puts each message on a queue.
package com.tibco.tibrv;

public class TibrvListener
{
	private final TibrvQueue mQueue;
	private final TibrvMsgCallback mCallback;
	private final TibrvTransport mTransport;
	private final String mSubject;
	private volatile boolean mValid = true;

	public TibrvListener( TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject, Object closure )
		throws TibrvException
	{
		this( queue, callback, transport, subject );
		if ( queue == null ) throw new TibrvException( "Listener needs a queue" );
		transport.net().subscribe( this );
	}

	/** A listener with no queue runs its callback on the thread that receives the message. */
	TibrvListener( TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject ) throws TibrvException
	{
		if ( callback == null || transport == null ) throw new TibrvException( "Listener needs a callback and a transport" );
		if ( subject == null || !TibrvTransport.isValidSubject( subject, true ) ) throw new TibrvException( "Invalid subject: " + subject );
		mQueue = queue;
		mCallback = callback;
		mTransport = transport;
		mSubject = subject;
	}

	/** The subject as subscribed, wildcards included. */
	public String getSubject()
	{
		return mSubject;
	}

	public TibrvTransport getTransport()
	{
		return mTransport;
	}

	public void destroy()
	{
		if ( !mValid ) return;
		mValid = false;
		mTransport.net().unsubscribe( this );
	}

	/** The distributed queue whose members share this listener's messages, or null. */
	String group()
	{
		return mTransport instanceof TibrvCmQueueTransport ? ( (TibrvCmQueueTransport) mTransport ).mName : null;
	}

	/** Whether a redelivered certified message is for this listener. */
	boolean takesRedelivery()
	{
		return false;
	}

	void deliver( final TibrvMsg msg )
	{
		if ( !mValid ) return;
		if ( mQueue == null )
		{
			onEvent( msg );
			return;
		}
		mQueue.post( new Runnable()
		{
			public void run()
			{
				if ( mValid ) onEvent( msg );
			}
		} );
	}

	void onEvent( TibrvMsg msg )
	{
		mCallback.onMsg( this, msg );
	}
}
