// Stand-in for the maker's bus library class TibrvCmTransport: certified delivery over a network transport (sequence numbers, confirmations, redelivery until confirmed).
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each message sent gets the next sequence number. A certified listener confirms the messages it
 * has handled; the sender then puts a DELIVERY.CONFIRM advisory on its network transport and stops
 * sending the message again to that listener. Listeners known to the sender (named by addListener,
 * or confirmed once) get unconfirmed messages again every few seconds until the time limit.
 */
public class TibrvCmTransport extends TibrvTransport
{
	private static final long REDELIVERY_MILLIS = 2000;
	private static final int REMEMBERED = 10000;

	final String mName;
	private final String mSender = "cm" + UUID.randomUUID().toString().replace( "-", "" ).substring( 0, 16 );
	private final TibrvRvdTransport mNet;
	private long mSequence;
	private final Map<Long, Pending> mPending = new LinkedHashMap<Long, Pending>();
	private final Map<String, Set<String>> mKnown = new LinkedHashMap<String, Set<String>>();
	private final Map<String, Boolean> mDelivered = remembered();
	private final Map<String, Boolean> mConfirmed = remembered();
	private final TibrvListener mConfirms;
	private final ScheduledFuture<?> mRedelivery;

	public TibrvCmTransport( TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName, boolean syncLedger )
		throws TibrvException
	{
		this( transport, cmName, requestOld, ledgerName, syncLedger, null );
	}

	/**
	 * requestOld, ledgerName, syncLedger and relayAgent are ignored in this stub, so pending
	 * messages live only in memory and vanish with the transport. In Rendezvous, these arguments
	 * choose a ledger (a file when ledgerName is given) and whether to ask senders for old
	 * unconfirmed messages.
	 */
	public TibrvCmTransport( TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName, boolean syncLedger,
		String relayAgent ) throws TibrvException
	{
		if ( transport == null ) throw new TibrvException( "Certified transport needs a network transport" );
		mNet = transport;
		mName = cmName == null || cmName.length() == 0 ? mSender : cmName;
		mConfirms = new TibrvListener( null, new TibrvMsgCallback()
		{
			public void onMsg( TibrvListener listener, TibrvMsg msg )
			{
				onConfirm( msg );
			}
		}, mNet, "_RVCM.CONFIRM." + mSender );
		mNet.subscribe( mConfirms );
		mRedelivery = TibrvTimer.sScheduler.scheduleWithFixedDelay( new Runnable()
		{
			public void run()
			{
				redeliver();
			}
		}, REDELIVERY_MILLIS, REDELIVERY_MILLIS, TimeUnit.MILLISECONDS );
	}

	TibrvRvdTransport net()
	{
		return mNet;
	}

	public void send( TibrvMsg msg ) throws TibrvException
	{
		if ( msg == null || msg.getSendSubject() == null ) throw new TibrvException( "Message has no send subject" );
		synchronized ( this )
		{
			msg.mCmSender = mSender;
			msg.mCmSequence = ++mSequence;
			Set<String> expected = new HashSet<String>();
			for ( Map.Entry<String, Set<String>> e : mKnown.entrySet() )
			{
				if ( matches( e.getKey(), msg.getSendSubject() ) ) expected.addAll( e.getValue() );
			}
			if ( !expected.isEmpty() )
			{
				TibrvMsg copy = new TibrvMsg( msg.getAsBytes() );
				copy.setSendSubject( msg.getSendSubject() );
				copy.setReplySubject( msg.getReplySubject() );
				copy.mCmSender = mSender;
				copy.mCmSequence = msg.mCmSequence;
				long deadline = msg.mCmTimeLimit > 0 ? System.currentTimeMillis() + (long) ( msg.mCmTimeLimit * 1000 ) : Long.MAX_VALUE;
				mPending.put( Long.valueOf( msg.mCmSequence ), new Pending( copy, expected, deadline ) );
			}
		}
		mNet.publish( msg, false );
	}

	/** Names a certified listener that is to get every message on the subject, confirmed or sent again. */
	public void addListener( String cmName, String subject ) throws TibrvException
	{
		if ( cmName == null || subject == null || !isValidSubject( subject, true ) )
			throw new TibrvException( "Invalid listener or subject: " + cmName + ", " + subject );
		synchronized ( this )
		{
			known( subject ).add( cmName );
		}
	}

	public void destroy()
	{
		mRedelivery.cancel( false );
		mConfirms.destroy();
		synchronized ( this )
		{
			mPending.clear();
		}
	}

	/** False when this transport's listeners already had the message. */
	synchronized boolean firstDelivery( TibrvMsg msg )
	{
		String key = msg.mCmSender + "#" + msg.mCmSequence;
		if ( mDelivered.containsKey( key ) ) return false;
		mDelivered.put( key, Boolean.TRUE );
		return true;
	}

	synchronized boolean wasConfirmed( TibrvMsg msg )
	{
		return mConfirmed.containsKey( msg.mCmSender + "#" + msg.mCmSequence );
	}

	/** Tells the sender of a certified message that this transport's listener has it. */
	void confirm( TibrvMsg msg ) throws TibrvException
	{
		if ( msg.mCmSender == null ) return;
		synchronized ( this )
		{
			mConfirmed.put( msg.mCmSender + "#" + msg.mCmSequence, Boolean.TRUE );
		}
		TibrvMsg c = new TibrvMsg();
		c.add( "listener", mName );
		c.add( "seqno", Long.valueOf( msg.mCmSequence ) );
		c.add( "subject", msg.getSendSubject() );
		c.setSendSubject( "_RVCM.CONFIRM." + msg.mCmSender );
		mNet.publish( c, false );
	}

	private void onConfirm( TibrvMsg msg )
	{
		try
		{
			String listener = (String) msg.get( "listener" );
			long seq = msg.getAsLong( "seqno", 0 );
			String subject = (String) msg.get( "subject" );
			synchronized ( this )
			{
				Long key = Long.valueOf( seq );
				Pending p = mPending.get( key );
				boolean news = known( subject ).add( listener );
				if ( p != null && p.mExpected.remove( listener ) ) news = true;
				if ( p != null && p.mExpected.isEmpty() ) mPending.remove( key );
				if ( !news ) return;
			}
			TibrvMsg advisory = new TibrvMsg();
			advisory.add( "ADV_NAME", "DELIVERY.CONFIRM" );
			advisory.add( "subject", subject );
			advisory.add( "listener", listener );
			advisory.add( "seqno", Long.valueOf( seq ) );
			advisory.setSendSubject( "_RV.INFO.RVCM.DELIVERY.CONFIRM." + subject );
			mNet.deliverLocal( advisory );
		}
		catch ( TibrvException e )
		{
			e.printStackTrace();
		}
	}

	private void redeliver()
	{
		List<TibrvMsg> again = new ArrayList<TibrvMsg>();
		long now = System.currentTimeMillis();
		synchronized ( this )
		{
			for ( Iterator<Pending> it = mPending.values().iterator(); it.hasNext(); )
			{
				Pending p = it.next();
				if ( now > p.mDeadline ) it.remove();
				else again.add( p.mMsg );
			}
		}
		for ( TibrvMsg m : again )
		{
			try
			{
				mNet.publish( m, true );
			}
			catch ( TibrvException e )
			{
				// tried again at the next round
			}
		}
	}

	private Set<String> known( String subject )
	{
		Set<String> s = mKnown.get( subject );
		if ( s == null ) mKnown.put( subject, s = new HashSet<String>() );
		return s;
	}

	private static Map<String, Boolean> remembered()
	{
		return new LinkedHashMap<String, Boolean>()
		{
			protected boolean removeEldestEntry( Map.Entry<String, Boolean> eldest )
			{
				return size() > REMEMBERED;
			}
		};
	}

	private static final class Pending
	{
		final TibrvMsg mMsg;
		final Set<String> mExpected;
		final long mDeadline;

		Pending( TibrvMsg msg, Set<String> expected, long deadline )
		{
			mMsg = msg;
			mExpected = expected;
			mDeadline = deadline;
		}
	}
}
