// Stand-in for the maker's bus library class TibrvCmListener: a listener of a certified transport that confirms each message, itself or when the program says so.
package com.tibco.tibrv;

public class TibrvCmListener extends TibrvListener
{
	private volatile boolean mExplicitConfirm = false;

	public TibrvCmListener( TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport, String subject, Object closure )
		throws TibrvException
	{
		super( queue, callback, transport, subject, closure );
	}

	/** From now on a message is confirmed only by confirmMsg. */
	public void setExplicitConfirm()
	{
		mExplicitConfirm = true;
	}

	public boolean isExplicitConfirm()
	{
		return mExplicitConfirm;
	}

	public void confirmMsg( TibrvMsg msg ) throws TibrvException
	{
		if ( msg == null ) throw new TibrvException( "No message to confirm" );
		( (TibrvCmTransport) getTransport() ).confirm( msg );
	}

	boolean takesRedelivery()
	{
		return true;
	}

	void onEvent( TibrvMsg msg )
	{
		TibrvCmTransport cm = (TibrvCmTransport) getTransport();
		try
		{
			if ( msg.mCmSender != null && !cm.firstDelivery( msg ) )
			{
				// handled before: the sender missed the confirmation
				if ( cm.wasConfirmed( msg ) ) cm.confirm( msg );
				return;
			}
			super.onEvent( msg );
			if ( !mExplicitConfirm ) cm.confirm( msg );
		}
		catch ( TibrvException e )
		{
			e.printStackTrace();
		}
	}
}
